/*
 * Listens for the billing client's setup result and reports availability through BillingHelper's
 * callback. It runs the work it was built with only when setup succeeds, so callers wrap their
 * real request in it and connect first. After a disconnect it only logs. Reconnecting is left to
 * the next call.
 */
package com.pellafen.shared

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Reports whether billing is available and runs the function only when setup succeeded.
 */
internal class ConnectToBillingServiceCallback(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    private val function: () -> Unit
) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Every response code other than OK, including a transient one, counts as unavailable and
        // skips the function.
        val isAvailable = billingResult.responseCode == BillingResponseCode.OK
        // Availability is reported before the function runs, so the callback hears about both
        // outcomes.
        BillingHelper.mCallback?.setBillingAvailable(isAvailable)
        if (isAvailable) {
            Log.d(BillingHelper.TAG, "Connected to Google Play billing service.")
            function.invoke()
        } else {
            Log.e(BillingHelper.TAG, "Billing setup failed: ${billingResult.debugMessage}")
        }
    }

    override fun onBillingServiceDisconnected() {
        // The next call through BillingHelper finds the client not ready and connects again.
        Log.d(BillingHelper.TAG, "Disconnected from Google Play billing service.")
    }
}
