/*
 * Checks whether one in-app SKU is owned. BillingHelper.connectToBillingService runs this as its
 * callback step. It queries all in-app purchases and tells the listener true only if some purchase
 * lists skuId and is in the PURCHASED state. A pending purchase counts as not owned.
 */
package com.pellafen.shared

import android.util.Log
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

internal class IsItemPurchasedAsyncCallback (
    private val listener: BillingHelper.ItemPurchaseListener,
    private val skuId: String
) : () -> Unit {

    override fun invoke() {

        val purchasesResponseListener =
            PurchasesResponseListener { _, purchasesList ->
                Log.e(BillingHelper.TAG, "purchasesList=$purchasesList")
                // An empty purchase list gives false, so a failed query looks the same as "not
                // purchased".
                val isPurchased = purchasesList.any {
                    it.skus.contains(skuId) &&
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                listener.onPurchaseResponseReceived(isPurchased)
                if (isPurchased) {
                    Log.d(BillingHelper.TAG, "Already purchased: $skuId")
                } else {
                    Log.e(BillingHelper.TAG, "Not yet purchased or billing unavailable for: $skuId")
                }
            }
        // If the shared client is null, nothing is queried and the listener is never called.
        BillingHelper.mBillingClient?.queryPurchasesAsync(
            SkuType.INAPP,
            purchasesResponseListener
        )
    }
}
