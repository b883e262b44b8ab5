/*
 * Opens each detail dialog fragment in a plain AppCompatActivity under Robolectric and checks its
 * views. show() commits the dialog, idles the main looper so it gets built, and returns the dialog
 * window's root view. shown() gives a TextView's text only when it is visible, so null means a
 * hidden row; texts() gathers every visible text in the tree. Expected times come from time(),
 * which formats an instant with the same DateFormat styles in the default zone. That zone is set
 * to Los Angeles before each test and restored after.
 */
package com.pellafen.fireguard

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.text.DateFormat.MEDIUM
import java.text.DateFormat.SHORT
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Shows each detail dialog with an item made here, in an app-themed activity, and reads its rows. */
@RunWith(RobolectricTestRunner::class)
class DetailDialogsTest {
    private lateinit var activity: AppCompatActivity
    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can
     * restore it.
     */
    private val savedZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Not UTC, so that a UTC time read as local time shows wrong.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        // setup() takes the activity to resumed, so fragments can be shown on it.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = TimeZone.setDefault(savedZone)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(dialog: DialogFragment): View {
        dialog.show(activity.supportFragmentManager, null)
        idle()
        // requireDialog throws if the fragment built no dialog, failing the test early.
        return dialog.requireDialog().window!!.decorView
    }

    private fun View.shown(id: Int): String? =
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun View.texts(): List<String> = when {
        // A hidden group hides all of its children, so none of them are collected.
        visibility != View.VISIBLE -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        // Buttons count as well, since Button is a TextView.
        this is TextView -> listOf(text.toString())
        else -> emptyList()
    }

    private fun time(iso: String, dateStyle: Int = SHORT): String =
        DateFormat.getDateTimeInstance(dateStyle, SHORT, Locale.getDefault()).format(Instant.parse(iso).toEpochMilli())

    @Test
    fun fireAndSmokeDialogsShowTheirRowsAndTheLinkOpens() {
        val perimeterDate = Instant.parse("2024-07-01T12:00:00Z").toEpochMilli()
        // Three epoch values are passed: two of them 0L, and the perimeter date set to a real
        // instant. The creation date's row stays hidden.
        val fire = FireInfoRequest.Fire("Creek Fire", 1200.0, "Human", 0L, 0L, perimeterDate, "",
            "Active", "Running", "Running", "Spotting", "Grass", "Timber", "35", listOf())
        var v = show(FireDetailDialog.newInstance(fire))
        assertEquals(time("2024-07-01T12:00:00Z"), v.shown(R.id.dialogPerimeterDateValue))
        assertNull(v.shown(R.id.dialogCreateDateValue))
        assertEquals(MeasurementHelper.getAreaMeasurementFromAcres(activity, 1200.0), v.shown(R.id.dialogAcresValue))
        // The status is joined with its behaviors, with the repeated Running shown once.
        assertEquals("Active: Running, Spotting", v.shown(R.id.dialogBehaviorValue))
        assertEquals("Grass, Timber", v.shown(R.id.dialogFuelModelValue))
        assertTrue("Creek Fire" in v.texts())

        val start = Instant.parse("2024-07-01T15:00:00Z").toEpochMilli()
        v = show(SmokeDetailDialog.newInstance(SmokeInfoRequest.Smoke("Heavy smoke", start, 0L, 3, "GOES-EAST", SmokeInfoRequest.SmokePolygon(listOf()))))
        // The smoke start uses the medium date style, unlike the fire dialog's short one.
        assertEquals(time("2024-07-01T15:00:00Z", MEDIUM), v.shown(R.id.smokeDialogStartTimeValue))
        // The satellite code GOES-EAST is shown as GOES East.
        assertEquals("GOES East", v.shown(R.id.smokeDialogSatelliteValue))
        assertTrue("Heavy smoke" in v.texts())
        // WebHelper's asWebLink: the link shows its URL and opens it.
        val url = FirebaseHelper.getSmokeInfoTextUrl(activity)
        assertEquals(url, v.shown(R.id.smokeDialogUrlValue))
        v.findViewById<View>(R.id.smokeDialogUrlValue).performClick()
        // The click starts a view intent whose data is the URL itself.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun weatherAreaDialogsShowTimesLinkAndTitleByLevel() {
        // The expiry carries a -07:00 offset: 18:00-07:00 is 01:00 UTC the next day, which is what
        // the dialog must show.
        val warning = FireWeatherAreasRequest.FireConditionsArea("abc", "", "", "", "2030-05-01T18:00:00-07:00", "Red Flag Warning", null)
        var v = show(WarningAreaDetailDialog.newInstance(warning))
        assertEquals(time("2030-05-02T01:00:00Z", MEDIUM), v.shown(R.id.conditionsExpirationTimeSecondaryTextValue))
        // The link is the alert base URL followed by the area's id, abc.
        assertEquals(FirebaseHelper.getNwsWeatherAlertUrl(activity) + "abc", v.shown(R.id.weatherUrlValue))
        assertEquals(activity.getString(R.string.conditions_warning_area_explanation), v.shown(R.id.explanation))
        assertTrue("Red Flag Warning" in v.texts())

        // Times such as 203005011800 are read as year, month, day, hour and minute in UTC, so the
        // issue time is 18:00Z.
        v = show(FireWeatherOutlookAreaDetailDialog.newInstance(FireWeatherOutlookRequest.FireWeatherOutlookArea("8", "203005011800", "203005021200", null)))
        assertEquals(time("2030-05-01T18:00:00Z", MEDIUM), v.shown(R.id.conditionsIssueTimeSecondaryTextValue))
        assertEquals(FirebaseHelper.getFireWeatherOutlookWebsiteUrl(activity), v.shown(R.id.weatherUrlValue))
        // Outlook level 8 is titled Critical fire weather.
        assertTrue("Critical fire weather" in v.texts())

        // Isolated (5) and scattered (8) have their own titles; any other level gets the generic one.
        for ((dn, title) in listOf("8" to "Scattered dry thunderstorms", "2" to "Dry thunderstorms outlook")) {
            v = show(DryThunderstormAreaDetailDialog.newInstance(DryThunderstormRequest.DryThunderstormArea(dn, "203005011800", "203005021200", null)))
            assertEquals(time("2030-05-01T18:00:00Z", MEDIUM), v.shown(R.id.conditionsIssueTimeValue))
            assertTrue(title in v.texts())
        }
    }

    @Test
    fun inciwebWildlandAndCalFireDialogsShowTheirRows() {
        var v = show(InciwebIncidentDetailDialog.newInstance(InciwebInfoRequest.Incident(
            "Oak Fire", "Mon, 05 Aug 2019 14:30:00 -0700", null, null, "37.5", "-122.25",
            null, null, "Crews <b>hold</b> the line")))
        // The publish date carries a -0700 offset, so 14:30-0700 is 21:30Z.
        assertEquals(time("2019-08-05T21:30:00Z"), v.shown(R.id.incidentPublishedValue))
        // HTML tags are stripped from the description and an ellipsis is appended.
        assertEquals("Crews hold the line\u2026", v.shown(R.id.incidentDescriptionValue))
        assertEquals("Oak Fire", v.shown(R.id.title))

        // Gson fills the fields by their JSON names; fields missing from the JSON stay null.
        val wildland = Gson().fromJson(
            """{"IncidentName":"Elk","IncidentShortDescription":"Near the lake","PercentContained":"40",
               "DailyAcres":12.5,"CalculatedAcres":12.5,"CreatedBySystem":"wildcad"}""",
            WildlandRequest.WildlandIncident::class.java)
        v = show(WildlandDialogFragment.newInstance(wildland, "3 mi"))
        assertEquals("Incident: Elk", v.shown(R.id.title))
        assertEquals("Near the lake", v.shown(R.id.descriptionValue))
        assertEquals(activity.getString(R.string.layout_description), v.shown(R.id.descriptionLabel))
        // There is no fire-out date in the JSON, so even its label is hidden.
        assertNull(v.shown(R.id.fireOutDateLabel))
        assertEquals("40%", v.shown(R.id.percentContainedValue))
        // Daily acres show with the unit acres.
        assertEquals("12.5 acres", v.shown(R.id.dailyAcresValue))
        // Calculated acres equal daily acres here, and their row is hidden.
        assertNull(v.shown(R.id.calculatedAcresValue))
        // The system name wildcad is shown as WildCAD.
        assertEquals("WildCAD", v.shown(R.id.createdBySystemValue))

        // Seven fraction digits, a trailing Z (UTC) and a numeric offset all read right.
        for (updated in listOf("2023-08-01T19:34:56.9876543Z", "2023-08-01T19:34:56Z", "2023-08-01T12:34:56.9876543-0700")) {
            // 12:34:56-0700 is 19:34:56Z, the same instant as the other two strings. The short
            // time style shows no seconds, so the fraction makes no difference.
            val calFire = Gson().fromJson(
                """{"Name":"Ridge Fire","Updated":"$updated","AcresBurned":"0.0","PercentContained":"45"}""",
                CalFireInfoRequest.CalFireIncident::class.java)
            v = show(CalFireIncidentDetailDialog.newInstance(calFire))
            assertEquals(time("2023-08-01T19:34:56Z"), v.shown(R.id.calFireIncidentUpdatedValue))
            // Acres of 0.0 hide the acres row.
            assertNull(v.shown(R.id.calFireIncidentAcresBurnedValue))
            assertEquals("45%", v.shown(R.id.calFireIncidentPercentContainedValue))
            assertEquals("Ridge Fire", v.shown(R.id.title))
        }
        // A containment that is no number hides its row.
        v = show(CalFireIncidentDetailDialog.newInstance(Gson().fromJson("""{"Name":"Ridge Fire","PercentContained":"n/a"}""",
            CalFireInfoRequest.CalFireIncident::class.java)))
        assertNull(v.shown(R.id.calFireIncidentPercentContainedValue))
    }

    @Test
    fun crowdsourcedDialogShowsItsRowsAndListsAttachments() {
        // Answers the one attachment query the dialog sends when shown.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(
            """{"attachmentGroups":[{"parentObjectId":7,"attachmentInfos":[{"id":"3","name":"photo.jpg"}]}]}"""))
        // Unlocked, as in the other tests, so the Remote Config default set below is read.
        Preferences.setUserLocked(activity, false)
        // Kept so that finally can put the URL back for other tests.
        val savedUrl = FirebaseHelper.getCrowdSourcedInfoUrl(activity)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("crowdsourcedInfoUrl" to server.url("/query").toString()))
        try {
            val incident = CrowdsourcedInfoRequest.CrowdsourcedIncident(
                id = "G1", name = "Smoke column", source = "on_scene", agency = "County FD",
                website = "https://county.example", creationDate = Instant.parse("2024-07-01T15:00:00Z").toEpochMilli()
            )
            val v = show(CrowdsourcedInfoDialogFragment.newInstance(incident, "2 mi"))
            assertEquals("Crowdsourced report: Smoke column", v.shown(R.id.title))
            // The source code on_scene is shown as On scene.
            assertEquals("On scene", v.shown(R.id.sourceValue))
            assertEquals("County FD", v.shown(R.id.agencyValue))
            assertEquals("https://county.example", v.shown(R.id.websiteValue))
            assertEquals(time("2024-07-01T15:00:00Z"), v.shown(R.id.creationDateValue))
            // No edit date was given, so its row is hidden.
            assertNull(v.shown(R.id.editDateValue))

            // The query goes to the base URL with Attachments appended, with the incident's global
            // id and f=json.
            assertEquals("/queryAttachments?globalIds=G1&f=json", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
            // Polls for up to 200 × 25 ms, idling the looper so the response's callback can add
            // the attachment rows.
            for (i in 0 until 200) { idle(); if (v.shown(R.id.attachmentLabel) != null) break; Thread.sleep(25) }
            val layout = v.findViewById<LinearLayout>(R.id.linearLayout)
            // The attachment link is appended as the layout's last child.
            val link = layout.getChildAt(layout.childCount - 1) as TextView
            assertEquals("photo.jpg", link.text.toString())
            link.performClick()
            // The link is the base without /query, followed by the parentObjectId 7, /attachments/
            // and the attachment id 3.
            assertEquals(server.url("/7/attachments/3").toString(), shadowOf(activity).nextStartedActivity.dataString)
        } finally {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("crowdsourcedInfoUrl" to savedUrl))
            server.shutdown()
        }
    }

    @Test
    fun cameraSheetShowsItsRowsAndLoadsTheThumbnail() {
        val server = MockWebServer()
        // The thumbnail request gets a 404; the test only checks that it was made.
        server.enqueue(MockResponse().setResponseCode(404))
        try {
            val camera = FireCameraRequest.Camera(location = "Mt Diablo", viewDirection = "EAST",
                thumbnailUrl = server.url("/thumb.jpg").toString(), webcamUrl = "https://cams.example/diablo")
            val v = show(CameraDialogFragment.newInstance(camera))
            assertEquals("Mt Diablo camera", v.shown(R.id.cameraTitle))
            // The direction code EAST is shown as Facing east.
            assertEquals("Facing east", v.shown(R.id.viewDirection))
            assertEquals("https://cams.example/diablo", v.shown(R.id.cameraUrl))
            assertEquals("/thumb.jpg", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun hotspotActionsLegendAndNoResultsDialogs() {
        val chosen = mutableListOf<String>()
        val listener = object : HotspotSecondaryActionsDialog.InfoWindowDialogListener {
            override fun onViewCoordinatesChosen() { chosen += "view" }
            override fun onFlightRadarChosen() { chosen += "flight" }
            override fun onWeatherForecastChosen() { chosen += "weather" }
            override fun onWindChosen() { chosen += "wind" }
        }
        // Outside the USA the weather forecast button is hidden and gets no click, hence its
        // absence from the first three entries.
        for (inUsa in listOf(false, true)) {
            val v = show(HotspotSecondaryActionsDialog.newInstance(inUsa).also { it.listener = listener })
            for (id in listOf(R.id.viewButton, R.id.flightRadarButton, R.id.weatherForecastButton, R.id.windButton))
                v.findViewById<View>(id).takeIf { it.visibility == View.VISIBLE }?.performClick()
        }
        assertEquals(listOf("view", "flight", "wind", "view", "flight", "weather", "wind"), chosen)

        assertTrue(activity.getString(R.string.map_orientation_viewing_title) in show(MapLegendDialogFragment.newInstance()).texts())
        // The dialog fills the explanation string with 600 and 1500.
        assertEquals(activity.getString(R.string.dialog_text_no_results_further_info_third, 600, 1500),
            show(NoResultsDialogFragment.newInstance()).shown(R.id.hotspot_counts_explanation))
    }

    @Test
    fun moreMenuOpensCoordinatesFlightRadarWeatherAndWind() {
        val incident = Gson().fromJson("""{"Name":"Ridge Fire","Latitude":"37.5","Longitude":"-122.25"}""",
            CalFireInfoRequest.CalFireIncident::class.java)
        val v = show(CalFireIncidentDetailDialog.newInstance(incident))
        // Opens the overflow popup, clicks the item with the given id, and returns the data of the
        // activity started, or null if none started.
        fun choose(itemId: Int): String? {
            v.findViewById<View>(R.id.moreButton).performClick()
            idle()
            val wm = WindowManagerGlobal.getInstance()
            // The popup lives in its own window, so its ListView is found through the window
            // manager's roots; last() takes the newest.
            val list = wm.viewRootNames.mapNotNull { findList(wm.getRootView(it)) }.last()
            val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
            list.performItemClick(null, position, 0)
            idle()
            return shadowOf(activity).nextStartedActivity?.dataString
        }
        // These links carry five decimal places; the wind link carries two.
        assertEquals("https://www.flightradar24.com/37.50000,-122.25000/12", choose(R.id.popup_flightradar))
        assertEquals("https://forecast.weather.gov/MapClick.php?lon=-122.25000&lat=37.50000", choose(R.id.popup_weather))
        assertEquals("https://www.windy.com/screenshot?37.50,-122.25,11", choose(R.id.popup_wind))

        // Without the maps app, the store is offered instead.
        assertNull(choose(R.id.popup_coordinates))
        assertEquals(activity.getString(R.string.message_play_store_geo),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // With a package installed, the same choice starts the geo view at zoom 17.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.geo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.geo" }
        })
        assertEquals("geo:37.50000,-122.25000?z=17", choose(R.id.popup_coordinates))

        // No app handles the link: the code's own message.
        shadowOf(activity.application).checkActivities(true)
        assertNull(choose(R.id.popup_flightradar))
        // The failure is caught and shown as a toast.
        assertEquals(activity.getString(R.string.error_could_not_open_view_intent), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Depth-first search for the first ListView in a view tree.
     */
    private fun findList(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
}
