// Stand-in for the Google User Messaging Platform (com.google.android.ump:user-messaging-platform), which no
// registry serves here: an error with a code (ErrorCode) and a message.
package com.google.android.ump;

public class FormError {
    public interface ErrorCode {
        int INVALID_OPERATION = 3;
    }

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "FormError{code=" + mErrorCode + ", message=" + mMessage + "}";
    }
}
