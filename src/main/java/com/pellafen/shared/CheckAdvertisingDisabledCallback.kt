/*
 * Forwards a purchase check's answer to BillingHelper's callback as the ad setting; with no
 * callback set, nothing happens.
 */
package com.pellafen.shared

/**
 * Advertising counts as disabled exactly when the ad-removal item is purchased.
 */
internal class CheckAdvertisingDisabledCallback : BillingHelper.ItemPurchaseListener {
    override fun onPurchaseResponseReceived(isPurchased: Boolean) {
        BillingHelper.mCallback?.setAdvertisingDisabled(isPurchased)
    }
}
