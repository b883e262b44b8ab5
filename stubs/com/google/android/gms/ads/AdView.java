// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves here:
// a real, empty FrameLayout. loadAd counts the call and then reports, on the main thread, to
// the AdListener set at that time that no ad could be loaded ("no fill"), so nothing pretends to be
// an ad. getLoadAdCount() and the static getLoadAdCountForAllViews() let a test see that a banner
// was requested.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static int sLoadAdCountForAllViews;

    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private int mLoadAdCount;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Can be called again here; the SDK throws IllegalStateException when the size is set a second
     * time.
     */
    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Runs without a size or unit id, where the SDK throws IllegalStateException if either is
     * unset.
     */
    public void loadAd(AdRequest adRequest) {
        mLoadAdCount++;
        synchronized (AdView.class) {
            sLoadAdCountForAllViews++;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(
                    new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: ads are not served in this build."));
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    /** Test hook: how many times loadAd was called on this view. */
    public int getLoadAdCount() {
        return mLoadAdCount;
    }

    /** Test hook: how many times loadAd was called on any AdView in this process. */
    public static synchronized int getLoadAdCountForAllViews() {
        return sLoadAdCountForAllViews;
    }
}
