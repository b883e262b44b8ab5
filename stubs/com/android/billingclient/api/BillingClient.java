// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry serves here.
// It answers "unpaid": the connection succeeds, no purchase is owned, the product details name the
// requested products at a local price, and a launched purchase flow is recorded and then reported
// as cancelled by the user. Only a test's own call to setOwnedProductIdsForTesting makes it report
// purchases. Listeners are called later on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int USER_CANCELED = 1;
        int OK = 0;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static String sProductPrice = "$1.99";
    private static String sLastLaunchedProductId;

    /**
     * Test hook: the product ids that the signed-in user owns from now on (default: none). Each id
     * becomes one PURCHASED, not yet acknowledged purchase, returned by queryPurchasesAsync.
     */
    public static synchronized void setOwnedProductIdsForTesting(List<String> productIds) {
        sPurchases.clear();
        for (String productId : productIds) {
            sPurchases.add(new Purchase(productId, "token-" + productId));
        }
    }

    /** Test hook: the price given for every product in product details (default "$1.99"). */
    public static synchronized void setProductPriceForTesting(String price) {
        sProductPrice = price;
    }

    /** Test hook: the product id of the last purchase flow launched, or null if none was. */
    public static synchronized String getLastLaunchedProductIdForTesting() {
        return sLastLaunchedProductId;
    }

    /** Test hook: forgets owned products, the last launched flow and sets the price back to "$1.99". */
    public static synchronized void resetForTesting() {
        setOwnedProductIdsForTesting(Collections.<String>emptyList());
        sProductPrice = "$1.99";
        sLastLaunchedProductId = null;
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Checks nothing in this stub, which also drops newBuilder's context. The real build()
         * throws IllegalArgumentException when the context or the purchases listener is missing,
         * or when enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Always reports OK in this stub and never calls onBillingServiceDisconnected, while the real
     * client reports failed setups and lost connections.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(params.getSkuType())) {
                // Every requested id gets details here, unlike Play, which leaves out ids that are
                // not products of the app.
                for (String sku : params.getSkusList()) {
                    list.add(new SkuDetails(sku, sProductPrice));
                }
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(skuType)) list.addAll(sPurchases);
        }
        mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            sLastLaunchedProductId = params.getSkuDetails().getSku();
        }
        // No purchase screen exists here: the user is reported to have backed out of it.
        mHandler.post(() -> mListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : sPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.mAcknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = sPurchases.size() - 1; i >= 0; i--) {
                if (sPurchases.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    sPurchases.remove(i);
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
