// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// told when the stand-in BillingClient has connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
