// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here:
// the id and price of one product, as the stand-in BillingClient gives them.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + mSku + ", price=" + mPrice + "}";
    }
}
