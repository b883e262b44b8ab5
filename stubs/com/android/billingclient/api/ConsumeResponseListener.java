// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// told the outcome of consuming a purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
