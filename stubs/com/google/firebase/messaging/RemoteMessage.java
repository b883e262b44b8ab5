// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which no registry
// serves here: a message as delivered to FirebaseMessagingService, built from the Bundle that
// carries it.
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Keeps the bundle but, unlike the real class, offers no getData or getFrom to read it.
 */
public final class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }
}
