/*
 * Subscribes the device to one fixed Firebase Cloud Messaging topic, or unsubscribes it, through
 * the FirebaseMessaging singleton; the returned Task is not observed, so each call returns before
 * the change is applied.
 */
package com.pellafen.fireguard

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Subscribes to and unsubscribes from the Firebase Cloud Messaging topic that carries the
 * crowdsourced fire report alerts.
 */
object AlertFirebaseMessagingHelper {
    /**
     * Subscribe and unsubscribe share this name, so both calls always act on the same topic.
     */
    private const val FCM_CROWDSOURCED_ALERTS_TOPIC = "crowdsourced_alerts"

    fun subscribeToFcmCrowdsourcedAlertsTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(FCM_CROWDSOURCED_ALERTS_TOPIC)
    }

    fun unsubscribeFromFcmCrowdsourcedAlertsTopic() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_CROWDSOURCED_ALERTS_TOPIC)
    }
}
