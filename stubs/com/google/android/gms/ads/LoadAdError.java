// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves here:
// the error reported when an ad fails to load. The stand-in reports every load as "no fill".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
