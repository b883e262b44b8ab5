package com.pellafen.fireguard

import android.util.Log
import kotlin.math.roundToInt

object NumberFormattingHelper {

    /**
     * Produces a user-friendly representation of the given string which represents Fire
     * Radiative Power from a double.
     * Provides one decimal place of precision for smaller numbers, rounds integers for large
     * numbers.
     */
    fun formatFrp(megawatts: String): String {
        try {
            val frpDouble = megawatts.toDouble()
            // For example, "3.04" gives "3" after the ".0" suffix is removed, "9.96" gives "10.0"
            // and then "10", and "12345.6" gives "12,346". Formatting uses the default locale, so
            // the separators vary.
            return if (frpDouble < 10.0) {
                // Scale to 1 decimal place.
                String.format("%.1f", frpDouble).removeSuffix(".0")
            } else {
                // Round to nearest integer, with grouping separators.
                String.format("%,d", frpDouble.roundToInt())
            }
        } catch(ex: NumberFormatException) {
            Log.e("NumberFormattingHelper", "Failed to read hotspot FRP")
            // Unparseable input gives an empty string rather than an exception.
            return ""
        }
    }
}
