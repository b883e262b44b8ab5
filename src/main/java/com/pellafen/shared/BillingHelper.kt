/*
 * Wraps one shared Play Billing client for one-time in-app products and uses it to check
 * ownership, fetch prices and start purchases. Buying and ownership checks go through
 * connectToBillingService, which creates the client on first use and starts a connection if it is
 * not ready. If the client is already ready, it runs the given callback object at once. Product
 * details from queryForInAppProductDetails are cached in mSkuDetailsList and read by getIapPrice
 * and showBuyPrompt, so that query must succeed before a purchase prompt can open. Purchase
 * updates go to the activity that getInstance registered as mCallback.
 */
package com.pellafen.shared

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

object BillingHelper {
    internal const val TAG = "BillingHelper"

    /**
     * Created by connectToBillingService and then reused. Every other call on it uses a safe call,
     * so those calls do nothing until the client exists.
     */
    internal var mBillingClient: BillingClient? = null
    /**
     * Filled only by a successful queryForInAppProductDetails and replaced whole each time. It
     * stays null until then, and a failed query keeps the old list.
     */
    private var mSkuDetailsList
            : List<SkuDetails>? = null

    interface ItemPurchaseListener {
        fun onPurchaseResponseReceived(isPurchased: Boolean)
    }

    fun interface PriceListener {
        fun onPriceReceived(price: String)
    }

    interface BillingListener {
        fun handlePurchases(purchases: List<Purchase>?)
        fun setAdvertisingDisabled(disabled: Boolean)
        fun setBillingAvailable(available: Boolean)
    }

    /**
     * Because this is a process-wide object, it holds the last activity passed to getInstance.
     */
    internal var mCallback: BillingListener? = null

    /**
     * Precondition: the activity must implement BillingListener, otherwise the cast throws
     * ClassCastException. Returns the singleton so calls can be chained.
     */
    fun getInstance(activity: Activity): BillingHelper {
        // Save a reference to the callback to use in the billing client listener.
        mCallback = activity as BillingListener
        connectToBillingService(activity, GetInstanceCallback(activity))
        return this
    }

    private fun getBillingClient(activity: Activity): BillingClient {
        // The client is built only once, so this listener keeps the activity from the first
        // creation. It rechecks ad-removal ownership and then forwards purchaseList, which may be
        // null, unchanged.
        return BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener { _, purchaseList ->
                // Check for disabled ads whenever purchases are updated.
                checkAdvertisingDisabled(activity)
                // Also call the callback during onPurchasesUpdated().
                mCallback?.handlePurchases(purchaseList)
            }
            .build()
    }

    /**
     * The consume result is only logged. Nothing is sent while the client is null.
     */
    fun consumePurchase(consumePurchaseParams: ConsumeParams) {
        mBillingClient?.consumeAsync(consumePurchaseParams) { _, _ ->
            Log.d(TAG, "ConsumeResponseListener was called.")
        }
    }

    fun acknowledgePurchase(acknowledgePurchaseParams: AcknowledgePurchaseParams) {
        mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) { _ ->
            Log.d(TAG, "AcknowledgePurchaseResponseListener was called.")
        }
    }

    // Connect to the billing service, then run the given function once billing
    // is available. Used by the billing features in this file.
    private fun connectToBillingService(activity: Activity, function: () -> Unit) {
        // Create the billing client if it doesn't already exist.
        if (mBillingClient == null) {
            Log.d(TAG, "Creating BillingClient...")
            mBillingClient = getBillingClient(activity)
        }
        // The !! holds because a missing client was just created above.
        if (!mBillingClient!!.isReady) {
            Log.d(TAG, "Connecting to Google Play billing service...")
            mBillingClient!!.startConnection(ConnectToBillingServiceCallback(activity, function))
        } else {
            Log.d(TAG, "Billing already available.")
            // Availability is reported before the callback runs, so the listener knows billing
            // works before any result arrives.
            mCallback?.setBillingAvailable(true)
            function.invoke()
        }
    }

    fun getAdRemovalPrice(activity: Activity, listener: PriceListener) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        getIapPrice(listener, skuId)
    }

    /**
     * With useCachedValue true and a non-empty cache, it answers at once from the cache. For
     * example, if the cache holds details only for "a" and "b" and "c" is requested, the listener
     * gets "". Otherwise it queries Play for this one SKU and calls the listener only on an OK,
     * non-empty result. On failure, or when the client is null, the listener is never called.
     * Details fetched here are not written into mSkuDetailsList.
     */
    fun getIapPrice(listener: PriceListener, skuId: String, useCachedValue: Boolean = true) {

        var skuDetails: SkuDetails? = null

        if (mSkuDetailsList != null && mSkuDetailsList!!.isNotEmpty() && useCachedValue) {
            Log.d(TAG, "Retrieved sku price from cached value")
            Log.e(TAG, "mSkuDetailsList=$mSkuDetailsList")
            for (skuDetailsObject in mSkuDetailsList!!) {
                if (skuDetailsObject.sku == skuId) {
                    skuDetails = skuDetailsObject
                    break
                }
            }
            val price = skuDetails?.price ?: ""
            listener.onPriceReceived(price)
            return
        }
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(skuId))
            .setType(SkuType.INAPP)
            .build()
        mBillingClient?.querySkuDetailsAsync(
            skuDetailsParams
        ) { billingResult, skuDetailsList ->
            if (
                billingResult.responseCode == BillingResponseCode.OK
                && skuDetailsList?.isNotEmpty() == true
            ) {
                Log.d(TAG, "Successfully retrieved SKU price from billing service.")
                Log.e(TAG, "skuDetailsList=$skuDetailsList")
                for (skuDetailsObject in skuDetailsList) {
                    if (skuDetailsObject?.sku == skuId) {
                        skuDetails = skuDetailsObject
                        break
                    }
                }
                val price = skuDetails?.price ?: ""
                listener.onPriceReceived(price)
            } else {
                Log.e(TAG, "SKU list empty, or failed to get price from billing service.")
            }
        }
    }

    /**
     * Connects first, then the callback object queries owned purchases. The answer reaches the
     * listener asynchronously.
     */
    fun isItemPurchasedAsync(
        activity: Activity,
        skuId: String,
        listener: ItemPurchaseListener,
    ) {
        connectToBillingService(
            activity,
            IsItemPurchasedAsyncCallback(listener, skuId)
        )
    }

    /**
     * Precondition: the activity is an AdsActivity, because the cast throws otherwise. Its
     * productIdList decides which SKUs the cache will hold.
     */
    internal fun queryForInAppProductDetails(activity: Activity) {
        // Query product details for the activity's product IDs and cache them.
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList((activity as AdsActivity).productIdList)
            .setType(SkuType.INAPP)
            .build()
        mBillingClient?.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            if (
                billingResult.responseCode == BillingResponseCode.OK
                && skuDetailsList != null
            ) {
                Log.d(TAG, "Successfully retrieved SKU details from billing service.")
                mSkuDetailsList = skuDetailsList
            } else {
                Log.e(TAG, "Failed to get SKU details from billing service.")
            }
        }
    }

    /**
     * Uses the same ad-removal SKU resource as getAdRemovalPrice and checkAdvertisingDisabled.
     */
    fun startAdRemovalIap(activity: Activity) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        startBuy(activity, skuId)
    }

    fun startBuy(activity: Activity, skuId: String) {
        connectToBillingService(activity, StartBuyCallback(activity, skuId))
    }

    /**
     * Runs on every purchase update through the client listener as well as when called directly,
     * so ad state is rechecked whenever purchases change.
     */
    fun checkAdvertisingDisabled(activity: Activity) {
        val skuId = activity.getString(R.string.disable_ads_sku_id)
        isItemPurchasedAsync(
            activity, skuId,
            CheckAdvertisingDisabledCallback()
        )
    }

    /**
     * If the cache is missing or lacks skuId, it shows the same error toast as a failed launch and
     * returns without contacting billing.
     */
    internal fun showBuyPrompt(activity: Activity, skuId: String) {

        if (mSkuDetailsList == null) {
            Log.e(TAG, "SKU details unavailable")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG)
                .show()
            return
        }

        var skuDetails: SkuDetails? = null
        for (skuDetailsObject in mSkuDetailsList!!) {
            if (skuDetailsObject.sku == skuId) {
                skuDetails = skuDetailsObject
                break
            }
        }
        if (skuDetails == null) {
            Log.e(TAG, "No matching SKU found for skuId=$skuId. Is getProductIdList() override missing?")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG)
                .show()
            return
        }

        // Purchases are delivered to the PurchasesUpdatedListener, which is set up
        // when the billing client is created.
        val billingResult = mBillingClient?.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        )

        // When the client is null, billingResult is null and does not equal OK, so the error toast
        // is shown in that case too.
        if (billingResult?.responseCode != BillingResponseCode.OK) {
            Log.e(TAG, "Billing flow not launched. responseCode=${billingResult?.debugMessage}")
            Toast.makeText(activity, R.string.error_billing_flow_launch_failed, Toast.LENGTH_LONG)
                .show()
        }
    }
}
