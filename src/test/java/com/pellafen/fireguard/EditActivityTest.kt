/*
 * Robolectric tests that open the area map screen on stored or new areas and check what it draws,
 * how taps, save, delete and share behave, and what it stores or schedules. Every test first fills
 * the stored preferences, then calls start or open, which sets up the activity and idles the main
 * looper twice, once for the posted drawing results and once for the map callback. Started
 * controllers are kept so tearDown can destroy them. A test that changes the remote config
 * defaults sets configChanged so the XML defaults are put back afterwards.
 */
package com.pellafen.fireguard

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.google.maps.android.heatmaps.HeatmapTileProvider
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val square = listOf(
        SerializableLatLng(38.5, -120.5), SerializableLatLng(38.5, -119.5),
        SerializableLatLng(37.5, -119.5), SerializableLatLng(37.5, -120.5)
    )
    /**
     * One polyline string of the square, reused as the shape of the fire perimeter, warning,
     * outlook and dry thunderstorm layers, so each of those layers yields one polygon.
     */
    private val encoded = PolyUtil.encode(square.map { it.asLatLng() })
    private val smoke = SmokeInfoRequest.SmokeInfo(listOf(
        SmokeInfoRequest.Smoke("Smoke", 1L, 2L, 5, "GOES-EAST", SmokeInfoRequest.SmokePolygon(square))))
    /**
     * Parsed with Gson like the stored JSON, giving one wildland incident at 38.2, -120.2 inside
     * the square.
     */
    private val wildland: WildlandRequest.WildlandInfo =
        gson("""{"list":[{"IncidentName":"W","InitialLatitude":38.2,"InitialLongitude":-120.2}]}""")
    private val server = MockWebServer()
    private val controllers = mutableListOf<ActivityController<EditActivity>>()
    /**
     * Set only by the test that overrides the remote config URLs, so tearDown restores the
     * defaults just when needed.
     */
    private var configChanged = false

    // The drawing tasks run at once; their results are posted to the main looper.
    @Before
    fun runTasksInline() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    @After
    fun tearDown() {
        // Runs every started activity through pause, stop and destroy so none outlives its test.
        controllers.forEach { it.pause().stop().destroy() }
        if (configChanged) FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.config_defaults)
        server.shutdown()
    }

    private inline fun <reified T> gson(json: String): T = Gson().fromJson(json, T::class.java)

    /**
     * Runs everything queued on the main looper, including the results that the inline drawing
     * tasks post there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores one area on the square and one hotspot at 38.0, -120.0, inside it, under that area's
     * id. single() fails unless the store held no areas before.
     */
    private fun storeAreaWithHotspot(): Int {
        MonitoredAreas.add(context, AreaOfInterest(name = "Ridge", polygonPoints = square))
        val id = MonitoredAreas.getAll(context).single().id
        Preferences.setViirsHotspots(context, HotspotInfo(listOf(
            Hotspot(id, 38.0, -120.0, System.currentTimeMillis(), "N", "high", "12.0", "D", ""))))
        return id
    }

    private fun start(intent: Intent): Pair<EditActivity, GoogleMap> {
        val controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        controllers += controller
        // Delivers the drawing results posted during setup before the map is read.
        idle()
        var map: GoogleMap? = null
        controller.get().findViewById<MapView>(R.id.map).getMapAsync { map = it }
        // getMapAsync hands over the map through the looper, so map stays null until this idle and
        // the !! below fails if it never arrives.
        idle()
        return controller.get() to map!!
    }

    private fun open(areaId: Int) =
        start(Intent(context, EditActivity::class.java).putExtra(EditActivity.EXTRA_AREA_ID, areaId))

    /**
     * Fails unless exactly one fragment of type T is attached, so each tap must open just one
     * dialog.
     */
    private inline fun <reified T : Fragment> EditActivity.shown(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    @Test
    fun drawsTheAreaItsHotspotsAndEveryLayer() {
        val id = storeAreaWithHotspot()
        with(Preferences) {
            setHotspotMarkerType(context, "Default")
            setShouldShowHeatMap(context, true)
            setMapType(context, GoogleMap.MAP_TYPE_TERRAIN)
            setShouldShowTraffic(context, true)
            setShouldShowCrowdsourcedInfoLayer(context, true)
            setCrowdsourcedInfo(context, gson("""{"list":[{"latitude":38.1,"longitude":-120.1}]}"""))
            setShouldShowFirePerimetersLayer(context, true)
            setFirePerimeterInfo(context,
                gson("""{"list":[{"fireName":"F","polygons":[{"perimeterPoints":"$encoded","holePolygons":[]}]}]}"""))
            setShouldShowSmokeInfoLayer(context, true)
            setSmokeInfo(context, smoke)
            setShouldShowInciwebIncidents(context, true)
            // Without geo:lat, the place is read from the description: a longitude on its own line,
            // or one missing its closing quotes.
            setInciwebIncidentInfo(context, gson("""{"list":[{"title":"I","geo:lat":"38.3","geo:long":"-120.3"},
                {"title":"J","geo:lat":"","geo:long":"","description":"Latitude: 38 18 0\nLongitude: -120 18 0\n"},
                {"title":"K","geo:lat":"","geo:long":"","description":"Latitude: 38° 18' 0'' Longitude: -120° 18' 0\n"}]}"""))
            setShouldShowWildland(context, true)
            setWildlandInfo(context, wildland)
            setShouldShowCanadaActiveFires(context, true)
            setCanadaActiveFireInfo(context, CanadaActiveFiresRequest.CanadaActiveFireInfo(
                listOf(CanadaActiveFiresRequest.CanadaActiveFire(50.0, -110.0))))
            setShouldShowCalFireIncidents(context, true)
            setCalFireIncidentInfo(context, gson("""{"incidentList":[{"Name":"C","Latitude":"38.4","Longitude":"-120.4"},
                {"Name":"X","Latitude":"n/a","Longitude":"-120.4"}]}"""))
            setShouldShowFireWeatherWarningAreas(context, true)
            setFireConditionsInfo(context,
                gson("""{"list":[{"prod_type":"Red Flag Warning","polygon":[{"perimeterPoints":"$encoded"}]}]}"""))
            setShouldShowFireWeatherOutlookAreas(context, true)
            setFireWeatherOutlookInfo(context, FireWeatherOutlookRequest.FireWeatherOutlookInfo(listOf(
                FireWeatherOutlookRequest.FireWeatherOutlookArea("5", "", "",
                    listOf(FireWeatherOutlookRequest.FireWeatherOutlookAreaPolygon(encoded))))))
            setShouldShowDryThunderstormAreas(context, true)
            setDryThunderstormInfo(context, DryThunderstormRequest.DryThunderstormInfo(listOf(
                DryThunderstormRequest.DryThunderstormArea("5", "", "",
                    listOf(DryThunderstormRequest.DryThunderstormAreaPolygon(encoded))))))
            setShouldShowFireCameras(context, true)
            setCameraInfo(context, FireCameraRequest.Cameras(listOf(FireCameraRequest.Camera("Cam", 38.6, -120.6))))
        }

        val (activity, map) = open(id)

        // Nine markers, one per marker layer entry, with three for the three Inciweb entries. The
        // Cal Fire entry whose latitude is "n/a" adds none.
        assertEquals(listOf("A0", "C0", "H0", "K0", "L0", "N0", "N1", "N2", "Z0"), map.markers.map { it.tag as String }.sorted())
        // All three Inciweb markers land on one point: 18 minutes is 18/60 = 0.3 degrees, so "38
        // 18 0" in the description gives the same 38.3 as the geo:lat of entry I.
        assertTrue(map.markers.filter { (it.tag as String)[0] == 'N' }.all { it.position == LatLng(38.3, -120.3) })
        // Five tagged polygons, one per polygon layer. The area's own outline is the only untagged
        // polygon and is checked next.
        assertEquals(listOf("D0", "F0", "S0", "W0", "Y0"), map.polygons.mapNotNull { it.tag as String? }.sorted())
        assertEquals(square.map { it.asLatLng() }, map.polygons.single { it.tag == null }.points)
        assertEquals(1, map.circles.size)
        assertTrue(map.tileOverlays.single().tileProvider is HeatmapTileProvider)
        // The "Default" marker type draws a pin of the hotspot's hue (under 12 hours old).
        assertEquals(6f, map.markers.single { it.tag == "H0" }.icon.hue)
        assertEquals("1 hotspot", activity.findViewById<TextView>(R.id.secondaryText).text.toString())
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType)
        assertTrue(map.isTrafficEnabled)
        val shown = map.projection.visibleRegion.latLngBounds
        // The camera is fitted so that all four corners of the area are on screen.
        assertTrue(square.all { shown.contains(it.asLatLng()) })
    }

    @Test
    fun tapsOpenTheDetailOfWhatIsTapped() {
        val id = storeAreaWithHotspot()
        Preferences.setShouldShowWildland(context, true)
        Preferences.setWildlandInfo(context, wildland)
        Preferences.setShouldShowSmokeInfoLayer(context, true)
        Preferences.setSmokeInfo(context, smoke)
        val (activity, map) = open(id)

        // Each tap opens a dialog fragment whose arguments carry the tapped item, which is read
        // back by key.
        map.clickMarker(map.markers.single { it.tag == "L0" })
        idle()
        val incident = activity.shown<WildlandDialogFragment>().requireArguments().getSerializable("wildlandIncident")
        assertEquals("W", (incident as WildlandRequest.WildlandIncident).incidentName)
        map.clickPolygon(map.polygons.single { it.tag == "S0" })
        idle()
        val smoke = activity.shown<SmokeDetailDialog>().requireArguments().getSerializable("smoke")
        assertEquals("Smoke", (smoke as SmokeInfoRequest.Smoke).name)

        // A hotspot's info window shows its details; a tap on it offers the ways to see its place.
        val hotspot = map.markers.single { it.tag == "H0" }
        assertEquals(R.drawable.ic_hotspot_bright_red, hotspot.icon.resourceId)
        map.clickMarker(hotspot)
        val details = (map.infoWindowView as TextView).text.toString()
        assertTrue(details, listOf("Suomi NPP", "High", "Day", "12 MW").all { details.contains(it) })
        map.clickInfoWindow(hotspot)
        idle()
        val actions = activity.shown<HotspotSecondaryActionsDialog>()
        // The hotspot at 38.0, -120.0 counts as inside the USA.
        assertEquals(true, actions.requireArguments().getSerializable("isInUsa"))
        actions.requireView().findViewById<View>(R.id.windButton).performClick()
        // The wind link puts the hotspot's place with two decimals, followed by 11.
        assertEquals("https://www.windy.com/screenshot?38.00,-120.00,11",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun savingANewAreaStoresItFetchesItsDataSchedulesUpdatesAndDeletingRemovesIt() {
        // The refresh then fetches only the VIIRS hotspots, from this local server.
        Preferences.setUserLocked(context, false)
        // These three layers are turned off so the refresh fetches nothing besides the VIIRS CSV,
        // which the mock server answers with just a header row.
        Preferences.setShouldShowCrowdsourcedInfoLayer(context, false)
        Preferences.setShouldShowModisHotspots(context, false)
        Preferences.setShouldShowNoaaHotspots(context, false)
        Preferences.setAutoUpdateEnabled(context, true)
        FirebaseHelper.prefetch(context)
        server.enqueue(MockResponse().setBody("latitude,longitude\n"))
        val url = server.url("/viirs.csv").toString()
        configChanged = true
        // Both VIIRS URLs point to the mock server, so the request is seen wherever the area lies.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("hotspotsViirsUsa" to url, "hotspotsViirsGlobal" to url))

        // The area id -2 together with the latitude, longitude and name extras asks for a new area
        // around that point.
        val (activity, _) = start(Intent(context, EditActivity::class.java)
            .putExtra(EditActivity.EXTRA_AREA_ID, -2)
            .putExtra(EditActivity.EXTRA_NEW_AREA_LATITUDE, 38.0)
            .putExtra(EditActivity.EXTRA_NEW_AREA_LONGITUDE, -120.0)
            .putExtra(EditActivity.EXTRA_NEW_AREA_NAME, "Ridge"))
        assertEquals("Ridge", activity.title)
        shadowOf(activity).clickMenuItem(R.id.action_save)

        val area = MonitoredAreas.getAll(context).single()
        assertEquals("Ridge", area.name)
        assertEquals(4, area.polygonPoints.size)
        // The new area is a four-point polygon that contains the picked point.
        assertTrue(PolyUtil.containsLocation(LatLng(38.0, -120.0), area.polygonPoints.map { it.asLatLng() }, false))
        // Waits up to ten seconds for the refresh request. A null result fails here because its
        // path is null.
        assertEquals("/viirs.csv", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        assertTrue(activity.isFinishing)
        // With auto-update on, saving leaves exactly one pending job.
        assertEquals(1, context.getSystemService(android.app.job.JobScheduler::class.java).allPendingJobs.size)

        val (stored, _) = open(area.id)
        shadowOf(stored).clickMenuItem(R.id.action_delete)
        assertNull(MonitoredAreas.get(context, area.id))
        assertTrue(stored.isFinishing)
    }

    @Test
    fun shareSendsTheMapScreenshotThroughTheFileProvider() {
        val (activity, _) = open(storeAreaWithHotspot())
        shadowOf(activity).clickMenuItem(R.id.action_share)
        idle()

        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.pellafen.fireguard.fileprovider", uri.authority)
        assertTrue(java.io.File(context.cacheDir, uri.lastPathSegment!!).length() > 0)

        // Where no file can be written, an error is shown instead.
        val cache = context.cacheDir
        // The cache directory is replaced by an empty file of the same name, so no screenshot can
        // be written under it.
        cache.deleteRecursively()
        cache.writeText("")
        shadowOf(activity).clickMenuItem(R.id.action_share)
        idle()
        assertEquals(context.getString(R.string.error_screenshot), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Removes that file again.
        cache.delete()
    }
}
