// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves here:
// an error; only its message is kept, the one thing read from it.
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    /**
     * The code is dropped, unlike the SDK's getCode.
     */
    public AdError(int code, String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
