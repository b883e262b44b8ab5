// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// one owned product. The stand-in only creates these for product ids a test declared owned with
// BillingClient.setOwnedProductIdsForTesting; they start PURCHASED and not yet acknowledged.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String mSku;
    private final String mPurchaseToken;
    boolean mAcknowledged;

    Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(mSku));
    }

    /**
     * Always PURCHASED in this stub, while the library reports each purchase's own state, which
     * can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + mSku + ", token=" + mPurchaseToken + ", acknowledged=" + mAcknowledged + "}";
    }
}
