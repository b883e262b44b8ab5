// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves here:
// a banner size. No ad is ever drawn here and nothing reads a size back, so it keeps none.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private AdSize() {
    }

    /**
     * Ignores width, which the SDK's size keeps.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
