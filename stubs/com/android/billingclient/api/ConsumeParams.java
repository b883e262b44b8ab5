// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// the token of the purchase to consume. The project's code only passes these on (it never builds
// one), so no builder is given.
package com.android.billingclient.api;

/**
 * Package-private here, while the library's getter is public.
 */
public class ConsumeParams {
    private final String mPurchaseToken;

    ConsumeParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }
}
