// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), which no
// registry serves here. No server sends anything: a message reaches onMessageReceived only when a
// caller (a test, as FCM would) hands one in. A plain Service that binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message that arrives; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
