/*
 * Turns any message on the subscribed topic into a delayed background data retrieval; the
 * message's content is never read.
 */
package com.pellafen.fireguard

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the messages of the crowdsourced-alerts topic (AlertFirebaseMessagingHelper) and starts
 * a delayed update, whose end posts the hotspot and report alerts.
 */
class AlertFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Uses the application context because the retrieval it schedules runs after this callback
        // returns.
        DataRetrievalHelper.startBackgroundDataRetrievalDelayed(applicationContext)
    }
}
