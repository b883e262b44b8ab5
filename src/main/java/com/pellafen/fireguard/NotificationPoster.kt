package com.pellafen.fireguard

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat.BigTextStyle
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.PRIORITY_HIGH
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pellafen.fireguard.CrowdsourcedInfoRequest.CrowdsourcedIncident
import com.pellafen.fireguard.ResultChecker.Result
import com.pellafen.fireguard.ResultChecker.Status
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Helps create notifications about hotspots the user may be interested in.
 */
object NotificationPoster {

    private val TAG = "NotificationPoster"

    private val NOTIFICATION_TIMEOUT_MS = TimeUnit.DAYS.toMillis(4)

    private const val HOTSPOT_CHANNEL_ID = "hotspot_channel_id"

    // Display at most 1 notification for hotspots.
    private const val HOTSPOT_NOTIFICATION_ID = 238222

    private const val CROWDSOURCED_REPORT_NOTIFICATION_ID = 238223

    /**
     * Updates notifications based on the most recent hotspot results.
     */
    fun updateHotspotNotifications(context: Context, result: Result) {

        if (result.status != Status.SUCCESS_NO_HITS &&
            result.status != Status.SUCCESS_HITS_SINGLE_HIT &&
            result.status != Status.SUCCESS_HITS_MULTIPLE_HITS) {

            // Leave any active notifications in place.
            return
        }

        val notificationManager = NotificationManagerCompat.from(context)

        // Cancel any existing notification given the new info.
        // A SecurityException may occur if the app doesn't have notification permissions.
        try {
            notificationManager.cancel(HOTSPOT_NOTIFICATION_ID)
        } catch (ex: SecurityException) {
            // No-op, okay to skip cancellation if it never would have posted anyway.
        }

        // A successful fetch with no hits still cancels the old notification above, so stale
        // alerts clear even though nothing new is posted.
        if (result.status == Status.SUCCESS_NO_HITS) {
            return
        }

        if (!Preferences.shouldAlertForHotspots(context)) {
            return
        }

        val threshold = Preferences.getHotspotAlertThreshold(context)
        Log.d(TAG, "Notification threshold=$threshold")

        // Maps area of interest IDs to how many hotspots matched that area.
        val resultsOverThreshold =
            ResultChecker.readLastDataRetrievalResults(context)
                .groupingBy(Hotspot::areaOfInterestId)
                .eachCount()
                .filter { it.value >= threshold }

        if (resultsOverThreshold.isEmpty()) {
            Log.d(TAG, "Threshold not reached. Not notifying.")
            return
        }

        Log.d(TAG, "Threshold reached. Notifying.")

        // Notify unless every area above the threshold was notified about recently.
        if (resultsOverThreshold.keys.all { NotificationLimiter.shouldMuteChattyNotification(context, it) }) {
            Log.d(TAG, "Already notified recently. Not notifying.")
            return
        }

        createHotspotNotificationChannel(context)

        val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
            // Start MainActivity in a fresh task, clearing any existing one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE)

        // Any other status that got this far is a multiple-hit status, so it gets the plural
        // title.
        val contentTitle = if (result.status === Status.SUCCESS_HITS_SINGLE_HIT) {
            context.getString(R.string.hotspot_alert_notification_title_single)
        } else {
            context.getString(R.string.hotspot_alert_notification_title_multiple)
        }
        val builder = getDefaultHotspotNotificationBuilder(context).apply {
            setContentTitle(contentTitle)
            setContentIntent(pendingIntent)
            // The non-null assertion relies on the hit statuses always carrying a hotspot list; a
            // null list throws here.
            setContentText(getAreaDescription(context, result.hotspots!!))
        }

        notificationManager.notify(HOTSPOT_NOTIFICATION_ID, builder.build())
        Log.d(TAG, "Posted hotspot notification.")

        // Recording happens only after notify() returns, so a throw while posting leaves these
        // areas unmuted for the next run.
        for (areaId in resultsOverThreshold.keys) {
            NotificationLimiter.recordNotificationSent(context, areaId)
        }
    }

    /**
     * Hotspot and crowdsourced notifications both use this builder, so they share the hotspot
     * channel, priority and timeout.
     */
    private fun getDefaultHotspotNotificationBuilder(context: Context) : Builder {
        return Builder(context, HOTSPOT_CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_flame)
            priority = PRIORITY_HIGH
            setOnlyAlertOnce(true)  // Avoid repeated sound/vibration.
            setStyle(BigTextStyle())  // Allows longer text.
            setTimeoutAfter(NOTIFICATION_TIMEOUT_MS)  // Dismissed after this time passes.
        }
    }

    /**
     * Makes available a notification that can be triggered by the user for testing.
     */
    fun sendTestNotification(context: Context) {

        createHotspotNotificationChannel(context)

        val builder = getDefaultHotspotNotificationBuilder(context).apply {
            setContentTitle(context.getString(R.string.hotspot_alert_notification_test_title))
            setContentText(context.getString(R.string.hotspot_alert_notification_test_text))
        }

        val notificationManager = NotificationManagerCompat.from(context)
        // This clears every notification from the app, including a crowdsourced report
        // notification, before the test one is shown.
        notificationManager.cancelAll()

        // The test reuses the hotspot ID, so a later real hotspot update cancels or replaces it.
        notificationManager.notify(HOTSPOT_NOTIFICATION_ID, builder.build())
    }

    private fun getAreaDescription(context: Context, hotspots: List<Hotspot>) : String? {
        val uniqueAreaIds = linkedSetOf<Int>()
        for (hotspot in hotspots) {
            uniqueAreaIds.add(hotspot.areaOfInterestId)
        }

        // An empty list would make first() throw. Callers only pass hotspots from hit statuses.
        return if (uniqueAreaIds.size > 1) {
            context.getString(R.string.hotspot_alert_notification_content_multiple_areas)
        } else {
            MonitoredAreas.getName(context, uniqueAreaIds.first())
        }
    }

    private fun createHotspotNotificationChannel(context: Context) {
        // On Android 8 and up, notification channels must be registered.
        // Calling this on older versions has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager = context.getSystemService(NotificationManager::class.java)

            // No more work to be done if channel already exists.
            if (notificationManager!!.notificationChannels.any { it.id == HOTSPOT_CHANNEL_ID }) {
                return
            }

            val channelName = context.getString(R.string.hotspot_alert_notification_channel_name)
            val channelDescription = context.getString(
                R.string.hotspot_alert_notification_channel_description)
            val channel = NotificationChannel(
                HOTSPOT_CHANNEL_ID, channelName, IMPORTANCE_HIGH)

            channel.description = channelDescription

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts a notification if the crowdsourced info request contained unreported incidents.
     */
    fun updateCrowdsourcedNotifications(context: Context) {
        if (!Preferences.shouldAlertForCrowdsourcedReports(context)) {
            return
        }

        val unreportedIncidents = ResultChecker.getUnreportedIncidents(context)

        if (unreportedIncidents.isEmpty()) {
            // All incidents were previously reported.
            return
        }

        // Incidents without a creation date never count as too old. A single recent incident is
        // enough to post about all the unreported ones.
        val allIncidentsTooOld =
            unreportedIncidents.all(NotificationPoster::isCrowdsourcedIncidentTooOld)

        if (allIncidentsTooOld) {
            Log.e(TAG, "All crowdsourced incidents are too old to notify about.")
            return
        }

        // With exactly one incident, the text lists the names of the monitored areas containing or
        // near it, then its locality. If no area matches, the text starts with ": ".
        val notificationText = if (unreportedIncidents.count() > 1) {
            context.getString(R.string.notification_text_multiple_reports)
        } else {
            // Include info about where the incident is located.
            val unreportedIncident = unreportedIncidents.first()
            val areas = MonitoredAreas.getAll(context).filter {
                HitChecker.isLocationContainedOrNearby(
                    unreportedIncident.latitude!!,
                    unreportedIncident.longitude!!,
                    it.polygonPoints,
                    false
                )
            }
            "${areas.joinToString { area -> area.name }}: ${unreportedIncident.locality}"
        }

        createHotspotNotificationChannel(context)

        val notificationManager = NotificationManagerCompat.from(context)

        // Cancel any existing crowdsourced report and hotspot notifications.
        // A SecurityException may occur if the app doesn't have notification permissions.
        try {
            notificationManager.cancel(CROWDSOURCED_REPORT_NOTIFICATION_ID)
            // A crowdsourced report replaces any hotspot notification, so only one alert from the
            // app stays visible.
            notificationManager.cancel(HOTSPOT_NOTIFICATION_ID)
        } catch (ex: SecurityException) {
            // No-op, okay to skip cancellation if it never would have posted anyway.
        }

        val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
            // Start MainActivity in a fresh task, clearing any existing one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE)

        val builder = getDefaultHotspotNotificationBuilder(context).apply {
            setContentTitle(context.getString(R.string.notification_text_fire_report_received))
            setContentIntent(pendingIntent)
            setContentText(notificationText)
        }

        notificationManager.notify(CROWDSOURCED_REPORT_NOTIFICATION_ID, builder.build())
        Log.d(TAG, "Posted crowdsourced report notification.")

        // Avoid re-notify for these incidents.
        for (unreportedIncident in unreportedIncidents) {
            Preferences.recordIncidentNotification(context, unreportedIncident)
        }
    }

    // Reports older than 72 hours are not notified about.
    // Useful for excluding non-recent info.
    fun isCrowdsourcedIncidentTooOld(incident: CrowdsourcedIncident): Boolean {
        val creationDate = incident.creationDate ?: return false
        // For example, at now = 300,000,000 ms the cutoff is 300,000,000 - 259,200,000 =
        // 40,800,000 ms.
        val threeDaysBackDate = Date().time - TimeUnit.HOURS.toMillis(72)
        return creationDate < threeDaysBackDate
    }

    /**
     * Requests the runtime permission for posting notifications.
     */
    fun requestNotificationPermission(activity: Activity, requestCode: Int) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. On older versions the
        // request and the check below follow platform behaviour for an undeclared permission.
        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
    }


    /**
     * Checks whether the necessary permission has been granted or not.
     */
    fun isNotificationPermissionGranted(context: Context) : Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
}
