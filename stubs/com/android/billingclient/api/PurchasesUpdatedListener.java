// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// told the outcome of a launched purchase flow (the stand-in reports USER_CANCELED, no purchases).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
