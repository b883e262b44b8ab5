// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
// serves here. No server is contacted and no message ever arrives: subscribing to and unsubscribing
// from a topic only change the set of topics subscribed to, which getSubscribedTopics() returns,
// and the Task completes successfully. One instance per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final Set<String> mSubscribedTopics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    /**
     * This needs no FirebaseApp, unlike the real getInstance, which throws IllegalStateException
     * when the default FirebaseApp is not initialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        mSubscribedTopics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        mSubscribedTopics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to now (a copy), in name order. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(mSubscribedTopics));
    }
}
