// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves here:
// a banner size in dp. An anchored adaptive banner takes the width asked for and the height of a
// standard phone banner (50 dp).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight + "_as";
    }
}
