/*
 * Drives the background refresh end to end under Robolectric. setUp serves VIIRS CSV rows from a
 * local MockWebServer, points Remote Config at it, and adds one monitored square where only VIIRS
 * hotspots are fetched and hotspot alerts are on. Tests start DataRetrievalService as the job
 * scheduler would and pump the main looper until the service reports itself finished. They then
 * read posted notifications from the shadow NotificationManager. The dispatcher reads viirsRows on
 * every request, so a test must set it before runJob. tearDown stops the server, clears the
 * DataRetriever listener and drops the topic subscription.
 */
package com.pellafen.fireguard

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pellafen.fireguard.CrowdsourcedInfoRequest.CrowdsourcedIncident
import com.pellafen.fireguard.CrowdsourcedInfoRequest.CrowdsourcedInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scheduled update job, its hotspot and crowdsourced-report alerts, and the report topic. */
@RunWith(RobolectricTestRunner::class)
class BackgroundAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)
    private val server = MockWebServer()
    // VIIRS CSV rows the local server answers with.
    private var viirsRows = ""

    @Before
    fun setUp() {
        // Granted so that posting notifications is permitted on API levels that require this
        // runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Every path but the VIIRS one answers 404. The report download at /reports
                // therefore always fails, and stored reports are kept.
                request.path != "/viirs.csv" -> MockResponse().setResponseCode(404)
                else -> MockResponse().setBody("latitude,longitude,bright_ti4,scan,track,acq_date,acq_time," +
                        "satellite,confidence,version,bright_ti5,frp,daynight\n$viirsRows")
            }
        }
        server.start()
        // Unlocked, the app reads its URLs from Remote Config: point the used ones at the local server.
        Preferences.setUserLocked(app, false)
        // The first lookup loads the XML defaults. Doing it before pointViirsAt keeps that loading
        // from coming after the local URLs are set.
        FirebaseHelper.getViirsUsaUrl(app)
        pointViirsAt(server.url("/viirs.csv").toString())
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("crowdsourcedInfoUrl" to server.url("/reports").toString()))
        // The square spans latitude 36.9 to 37.1 and longitude -120.1 to -119.9. Rows at
        // 37.0,-120.0 and 37.01,-120.01 fall inside it.
        MonitoredAreas.add(app, AreaOfInterest(name = "Ridge", polygonPoints = listOf(
                SerializableLatLng(36.9, -120.1), SerializableLatLng(36.9, -119.9),
                SerializableLatLng(37.1, -119.9), SerializableLatLng(37.1, -120.1))))
        // With MODIS and NOAA off, only VIIRS rows can produce a hotspot alert.
        Preferences.setShouldShowModisHotspots(app, false)
        Preferences.setShouldShowNoaaHotspots(app, false)
        Preferences.setShouldAlertForHotspots(app, true)
    }

    @After
    fun tearDown() {
        server.shutdown()
        DataRetriever.setListener(null)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("crowdsourced_alerts")
    }

    @Test
    fun schedulingFollowsTheAutoUpdateSettings() {
        val jobScheduler = app.getSystemService(JobScheduler::class.java)
        Preferences.setAutoUpdateEnabled(app, true)
        JobCreator.scheduleAllJobs(app)
        // single() also fails if scheduling left more than one job.
        var job = jobScheduler.allPendingJobs.single()
        assertTrue(job.isPersisted && job.isPeriodic && !job.isRequireCharging)
        // Defaults without any settings change: a 12-hour period, and unmetered network required.
        assertEquals(TimeUnit.HOURS.toMillis(12), job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)

        // A frequency value of 4 yields the 6-hour interval asserted below. Dropping the Wi-Fi
        // requirement allows any network type.
        Preferences.setUpdateFrequency(app, 4)
        Preferences.setIsWifiRequiredForUpdate(app, false)
        Preferences.setIsChargingRequiredForUpdate(app, true)
        JobCreator.scheduleAllJobs(app)
        // Scheduling again still leaves exactly one pending job, now carrying the new settings.
        job = jobScheduler.allPendingJobs.single()
        assertEquals(TimeUnit.HOURS.toMillis(6), job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isRequireCharging)

        Preferences.setAutoUpdateEnabled(app, false)
        // With auto-update off, scheduling removes the job rather than keeping the old one.
        JobCreator.scheduleAllJobs(app)
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun jobRunPostsOneHotspotAlertThenNoneWithinTheMuteTime() {
        // With the threshold at 2, the two rows inside the area are enough for one alert.
        Preferences.setHotspotAlertThreshold(app, 2)
        viirsRows = viirsRow(37.0, -120.0) + viirsRow(37.01, -120.01)
        val service = runJob()
        // A successful run asks the scheduler for no retry.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        val alert = shadowOf(notificationManager).allNotifications.single()
        // The alert's channel must exist, since Android 8 and later show no notification posted to
        // a missing channel.
        assertNotNull(notificationManager.getNotificationChannel(alert.channelId))
        assertEquals("New hotspots detected", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ridge", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the alert opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)

        // A second start within a minute is rejected; the next refresh's results alert no more.
        assertFalse(Robolectric.buildService(DataRetrievalService::class.java).create().get().onStartJob(jobParameters()))
        // Feeds the status of the run just finished straight to the poster, as a new refresh
        // would. A second job start would be refused by the one-minute guard.
        NotificationPoster.updateHotspotNotifications(app, ResultChecker.getLastDataRetrievalStatus(app))
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun failedRunAsksForRetryAndAlertsOnceForANewReport() {
        // Results of an earlier refresh, with a hotspot in the area; this run's VIIRS download fails.
        Preferences.setViirsHotspots(app, HotspotInfo(listOf(Hotspot(1, 37.0, -120.0, Date().time, "N", "n", "5.2", "D", ""))))
        Thread.sleep(2) // so that this run's attempt is recorded later than that success
        // Nothing answers at this port, so the VIIRS download fails.
        pointViirsAt("http://localhost:1/viirs.csv")
        storeReport()
        val service = runJob()
        // A failed download makes the job ask the scheduler for a retry.
        assertTrue(shadowOf(service).isRescheduleNeeded)
        // Only the report alert appears. The hotspot stored by the earlier refresh raises none
        // during this failed run.
        val alert = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Ridge: Pine Flat", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Cancelling clears the shown alert, so the next check can only prove that nothing is
        // posted again.
        notificationManager.cancelAll()
        // The same report was already alerted, so checking reports again posts nothing.
        NotificationPoster.updateCrowdsourcedNotifications(app)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun aReportAlertReplacesTheHotspotAlertOfTheSameRun() {
        storeReport()
        // One VIIRS row inside the area, so this run has both a hotspot and a report to alert for.
        viirsRows = viirsRow(37.0, -120.0)
        runJob()
        // The report alert replaces the hotspot one. One notification remains, its text naming the
        // area and then the report's locality.
        val alert = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Ridge: Pine Flat", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aPushOnTheReportTopicStartsTheDelayedUpdateThatAlerts() {
        storeReport()
        // An empty RemoteMessage is enough, since the push itself starts the update and its data
        // plays no part here.
        Robolectric.buildService(AlertFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle()))
        // The update is posted with a delay. Idling five minutes of looper time runs it, and then
        // its downloads run on real threads.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES)
        waitFor { shadowOf(notificationManager).allNotifications.isNotEmpty() }
        // Proves the alert followed a fresh download, not just a re-check of stored data.
        assertTrue(server.requestCount > 0)
        val alert = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Ridge: Pine Flat", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun reportAlertSwitchSubscribesAndUnsubscribesTheTopic() {
        Preferences.setShouldAlertForCrowdsourcedReports(app, true)
        // Turning report alerts on subscribes to exactly this one topic.
        assertEquals(setOf("crowdsourced_alerts"), FirebaseMessaging.getInstance().subscribedTopics)
        Preferences.setShouldAlertForCrowdsourcedReports(app, false)
        // Turning them off unsubscribes again, leaving no topic.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.isEmpty())
    }

    // Turns report alerts on (which also turns the report layer on; its download fails here, so the
    // stored reports stay) and stores one recent report inside the area.
    private fun storeReport() {
        Preferences.setShouldAlertForCrowdsourcedReports(app, true)
        // creationDate of now keeps the report recent. The locality is what the alert text shows
        // after the area name, as in Ridge: Pine Flat.
        Preferences.setCrowdsourcedInfo(app, CrowdsourcedInfo(listOf(CrowdsourcedIncident(
                locality = "Pine Flat", latitude = 37.0, longitude = -120.0, creationDate = Date().time))))
    }

    private fun pointViirsAt(url: String) {
        // Both the USA and the global VIIRS keys get the URL, so whichever one the area selects,
        // the request reaches it.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("hotspotsViirsUsa" to url, "hotspotsViirsGlobal" to url))
    }

    private fun viirsRow(latitude: Double, longitude: Double): String {
        // UTC makes the row's acquisition time now regardless of the machine's zone. The pattern
        // writes the date, a comma and the time, filling the acq_date and acq_time columns at
        // once.
        val format = SimpleDateFormat("yyyy-MM-dd,HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The columns follow the header in setUp: place, bright_ti4, scan, track, date and time,
        // then satellite N, confidence n, version, bright_ti5, FRP 5.2 and daynight D.
        return "$latitude,$longitude,330.0,0.4,0.4,${format.format(Date())},N,n,2.0NRT,290.0,5.2,D\n"
    }

    private fun jobParameters(): JobParameters {
        // Reflection picks the public constructor with the most parameters and passes 0 for ints,
        // false for booleans and null for every other type.
        val constructor = JobParameters::class.java.constructors.maxBy { it.parameterCount }
        return constructor.newInstance(*constructor.parameterTypes.map {
            when (it) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; else -> null }
        }.toTypedArray()) as JobParameters
    }

    // Starts the job as the scheduler would and waits until it reports itself finished.
    private fun runJob(): DataRetrievalService {
        // A fresh service per run, created as the system does before calling onStartJob.
        val service = Robolectric.buildService(DataRetrievalService::class.java).create().get()
        // true means the work continues in the background and the service calls jobFinished itself
        // later.
        assertTrue(service.onStartJob(jobParameters()))
        waitFor { shadowOf(service).isJobFinished }
        return service
    }

    // Runs the main looper until the downloads' results have made the condition true.
    private fun waitFor(condition: () -> Boolean) {
        // Wall-clock limit, since the downloads run on real network threads against the local
        // server.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Idling delivers the results those threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Checked once more after the loop, so hitting the deadline fails the test here.
        assertTrue(condition())
    }
}
