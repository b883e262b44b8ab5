package com.pellafen.fireguard

/**
 * Matches only the exact string "5"; any other value, including null or padded text, gives false.
 */
val DryThunderstormRequest.DryThunderstormArea.isIsolatedDryThunderstorms: Boolean
    get() = dn == "5"
val DryThunderstormRequest.DryThunderstormArea.isScatteredDryThunderstorms: Boolean
    get() = dn == "8"
