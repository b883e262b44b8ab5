// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// receives the purchases the user owns (none unless a test set some).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
