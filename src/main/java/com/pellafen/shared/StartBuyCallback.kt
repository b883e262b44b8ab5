/*
 * Work run after billing setup succeeds; it opens BillingHelper's buy prompt for the given SKU.
 */
package com.pellafen.shared

import android.app.Activity

/**
 * Shows the purchase prompt for the SKU once billing is available.
 */
internal class StartBuyCallback(
    private val activity: Activity,
    private val skuId: String
) : () -> Unit {
    override fun invoke() {
        BillingHelper.showBuyPrompt(activity, skuId)
    }
}
