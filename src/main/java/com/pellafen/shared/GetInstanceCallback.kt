/*
 * Serves as the work run after billing connects: product details are queried first, then the
 * purchase check, both through BillingHelper.
 */
package com.pellafen.shared

import android.app.Activity

/**
 * Once billing connects, caches the product details and checks whether ads were removed.
 */
internal class GetInstanceCallback(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        BillingHelper.queryForInAppProductDetails(activity)
        BillingHelper.checkAdvertisingDisabled(activity)
    }
}
