// Stand-in for the Google User Messaging Platform (com.google.android.ump:user-messaging-platform), which no
// registry serves here: an error with a code (ErrorCode); only the code is kept, the one thing read.
package com.google.android.ump;

public class FormError {
    public interface ErrorCode {
        int INVALID_OPERATION = 3;
    }

    private final int mErrorCode;

    /**
     * The message is dropped; the real FormError returns it from getMessage.
     */
    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
