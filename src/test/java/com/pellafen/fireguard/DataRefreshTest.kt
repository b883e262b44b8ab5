/*
 * Runs a whole DataRetriever refresh against canned answers under Robolectric. The dispatcher
 * tries the answers map's keys in insertion order and runs the first factory whose key occurs in
 * the request path. Tests swap factories to inject refusals, failures or blocking. setUp saves the
 * Remote Config values and RequestQueueHelper's static queue before replacing them, and restore
 * puts both back. Every refresh installs a listener that increments one shared counter, which
 * assertReportedOnce expects to be exactly 1. Stored results are then read back from Preferences.
 */
package com.pellafen.fireguard

import android.os.Looper
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.maps.android.PolyUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * DataRetriever's refresh of one monitored area in California. A MockWebServer on this machine
 * answers every source by a part of its path: Remote Config points the configured sources at it,
 * and the app's Volley queue sends the hard-coded ArcGIS and NOAA hosts there too.
 */
@RunWith(RobolectricTestRunner::class)
class DataRefreshTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var queue: RequestQueue
    private val area = AreaOfInterest(name = "Ridge", polygonPoints = listOf(SerializableLatLng(38.0, -121.2),
        SerializableLatLng(38.2, -121.2), SerializableLatLng(38.2, -121.0), SerializableLatLng(38.0, -121.0)))
    /** Midnight UTC yesterday: GOES detections then are within the 48 h window. */
    private val yesterday = System.currentTimeMillis() / 86_400_000 * 86_400_000 - 86_400_000
    /**
     * yyyyDDD is the year followed by the three-digit day of the year, the form of the GOES
     * YearDay column. Day 32 of a year, for instance, prints as yyyy032.
     */
    private val yearDay = SimpleDateFormat("yyyyDDD", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(yesterday))
    /**
     * Reflection reaches the private static mRequestQueue, so the test can put its own queue in
     * and take it out again.
     */
    private val queueField = RequestQueueHelper::class.java.getDeclaredField("mRequestQueue").apply { isAccessible = true }
    private var savedQueue: Any? = null
    private lateinit var savedConfig: Map<String, Any>
    /**
     * Counts onFinished calls across every refresh in a test. JUnit makes a new instance per test,
     * so it starts at 0 each time.
     */
    private var finished = 0
    /**
     * Viirs, Modis and Noaa, each crossed with Usa and Global, map to that satellite's path, e.g.
     * hotspotsModisGlobal to /Modis. The GOES URL keeps its YYYYMMDD pattern; whatever the app
     * puts there, the path still contains /goes.
     */
    private val configPaths = listOf("Viirs", "Modis", "Noaa").flatMap { s -> listOf("Usa", "Global").map { "hotspots$s$it" to "/$s" } } +
        listOf("hotspotsGoesGlobal" to "/goes/hms_fireYYYYMMDD.txt", "crowdsourcedInfoUrl" to "/crowd/query", "inciwebRssFeedUrl" to "/inciweb",
            "wildlandUrl" to "/wildland", "canadaActiveFireUrl" to "/canada", "calFireInfoUrl" to "/calfire", "smokeInfoUrl" to "/smoke.kmz",
            "fireCameraUrl" to "/cameras")

    /** Path part -> answer. Each satellite's CSV has a row inside the area and one outside. */
    private val answers = linkedMapOf(
        "/Viirs" to body(hotspotCsv("N")),
        "/Modis" to body(hotspotCsv("T") + "\n" + hotspotRow(INSIDE, "A")),
        "/Noaa" to body(hotspotCsv("1")),
        "/goes" to body("Lon, Lat, YearDay, Time, Satellite, Method, Ecosys, FRP\n" +
            "-121.1, 38.1, $yearDay, 1430, GOES-WEST, FDC, 24, 10.5\n-121.1, 38.1, $yearDay, 1545, GOES-EAST, FDC, 24, 12.0\n" +
            "-100.0, 40.0, $yearDay, 1545, GOES-EAST, FDC, 24, 12.0"),
        "/crowd" to body("""{"features":[{"attributes":{"iaLatitude":"38.1","iaLongitude":"-121.1"}}]}"""),
        "Perimeters" to body("""{"features":[{"geometry":{"rings":[
            [[-121.0,38.0],[-121.0,38.2],[-120.8,38.2],[-120.8,38.0],[-121.0,38.0]],
            [[-120.95,38.05],[-120.85,38.05],[-120.85,38.15],[-120.95,38.15],[-120.95,38.05]]]}}]}"""),
        "/inciweb" to body("""<rss version="2.0" xmlns:geo="http://www.w3.org/2003/01/geo/wgs84_pos#">
            <channel><title>InciWeb</title><item><title>Cañada Fire</title><link>https://inciweb.example/1</link>
            <description>Started June 15</description><geo:lat>37.548</geo:lat><geo:long>-119.917</geo:long></item></channel></rss>"""),
        "/wildland" to body("""{"features":[{"geometry":{"x":-121.1,"y":38.1}}]}"""),
        "/canada" to body(" agency,firename,   lat,    lon\n     bc,G70001,  56.2, -121.5\n     ab,HWF002,    ,     "),
        "/calfire" to body("""[{"Name":"Ridge Fire"}]"""),
        "/smoke" to { MockResponse().setBody(Buffer().write(kmz(smokeFolder("Smoke (Light)", "2024167 1530") +
            smokeFolder("Smoke (Heavy)", "06/15/2024 1530") + smokeFolder("Legend", "")))) },
        // A warning with no end time and an expired watch, which is dropped.
        "watch_warn_adv" to body("""{"features":[{"attributes":{"prod_type":"Red Flag Warning"}},
            {"attributes":{"prod_type":"Fire Weather Watch","ends":"2020-05-01T18:00:00-07:00"}}]}"""),
        // Fire weather outlooks and dry thunderstorms: an expired area and a no-risk one.
        "SPC_firewx/MapServer/" to body("""{"features":[{"attributes":{"dn":"10","expire":"209901010000"}},
            {"attributes":{"dn":"8","expire":"202001010000"}},{"attributes":{"dn":"0"}},{"attributes":{"dn":"5"}}]}"""),
        "/cameras" to body("""{"features":[{"attributes":{"Location":"Mt Diablo","Thumbnail_URL":"https://cam.example/t.jpg"}}]}"""))

    @Before
    fun pointSourcesAtServer() {
        // Keys are substrings, so the first key found in the path wins and order matters. Paths
        // matching no key get 404.
        server.dispatcher = object : Dispatcher() {
            // Invoking the factory per request builds a fresh MockResponse each time, which lets a
            // factory count or block calls.
            override fun dispatch(request: RecordedRequest) = answers.entries
                .firstOrNull { request.path!!.contains(it.key) }?.value?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // Only an unlocked user reads Remote Config; the first lookup loads the XML defaults.
        Preferences.setUserLocked(context, false)
        Preferences.getPrefs(context)
        FirebaseHelper.getViirsUsaUrl(context)
        val config = FirebaseRemoteConfig.getInstance()
        // Saved before the override, so restore can put back the values other tests expect.
        savedConfig = configPaths.associate { it.first to config.getString(it.first) }
        config.setDefaultsAsync(configPaths.associate { it.first to server.url(it.second).toString() })
        val local = server.url("/").toString()
        // The URL rewriter leaves URLs already on the server alone. Every other URL keeps only its
        // file part, path plus query, on the server, so fixed external hosts land here too.
        queue = Volley.newRequestQueue(context, HurlStack { if (it.startsWith(local)) it else server.url(URL(it).file).toString() })
        savedQueue = queueField.get(null)
        // Static field, hence the null receiver. From now on the app's requests pass through the
        // rewriting queue.
        queueField.set(null, queue)
        // The area spans latitude 38.0 to 38.2 and longitude -121.2 to -121.0. INSIDE,
        // 38.1,-121.1, falls in it; 40.0,-100.0 does not.
        MonitoredAreas.add(context, area)
    }

    @After
    fun restore() {
        DataRetriever.setListener(null)
        // Puts back the URLs read before the test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(savedConfig)
        queueField.set(null, savedQueue)
        // Stops the queue's dispatcher threads before the server they talk to goes away.
        queue.stop()
        server.shutdown()
    }

    @Test
    fun refreshWithEveryLayerStoresEachSourceAndReportsOnce() {
        showEveryLayer()
        // Two sources refuse their first request; each is asked again, as its own retry allows.
        for (path in listOf("/wildland", "/calfire")) {
            // The real factory is captured before replacement, so the retry gets the real answer.
            val answer = answers.getValue(path)
            var refused = false
            // The first call answers 403 and sets refused; later calls return the real answer. The
            // layer is stored only if the source tries again.
            answers[path] = { if (refused) answer() else MockResponse().setResponseCode(403).setBody("Forbidden").also { refused = true } }
        }
        refresh()
        assertReportedOnce()
        // The in-progress flag must be cleared by the time the single report arrives.
        assertEquals(false, Timestamps.isUpdateInProgress.value)

        // Each satellite keeps its hotspot inside the area, under its own source (MODIS drops Aqua);
        // GOES keeps the newer of two detections at one place, read to the minute.
        for ((hotspots, isSource) in listOf(Preferences.getViirsHotspots(context) to Hotspot::isSuomiNpp,
                Preferences.getModisHotspots(context) to Hotspot::isModis, Preferences.getNoaaHotspots(context) to Hotspot::isNoaa,
                Preferences.getGoesHotspots(context) to Hotspot::isGoes)) {
            // single() fails if the row outside the area or another satellite's row was kept. For
            // MODIS the Aqua row A inside the area must be gone too.
            assertTrue(isSource(hotspots.single()))
            assertEquals(area.id, hotspots.single().areaOfInterestId)
        }
        // 15:45 is 945 minutes after midnight, so the time is yesterday plus 945 × 60 000 ms: the
        // GOES-EAST detection, not the 14:30 one.
        assertEquals(yesterday + (15 * 60 + 45) * 60_000L, Preferences.getGoesHotspots(context)[0].acquisitionDatetime)
        val result = ResultChecker.getLastDataRetrievalStatus(context)
        assertEquals(ResultChecker.Status.SUCCESS_HITS_MULTIPLE_HITS, result.status)
        // Four satellites with one hotspot each give the multiple-hits status and 4 hotspots.
        assertEquals(4, result.hotspots!!.size)

        // In storedLayerSizes order: smoke keeps 2 folders, and outlooks and dry thunderstorms
        // keep 2 each (dn 10 and 5). Warnings keep 1 after the expired watch. Canada keeps 1,
        // because the second row has no coordinates.
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 2, 1, 2, 2, 1), storedLayerSizes())
        // Perimeter rings, read as [longitude, latitude]: the counterclockwise one is a hole in the outer one.
        val perimeter = Preferences.getFirePerimeterInfo(context)!!.list[0].polygons.single()
        assertEquals(1, perimeter.holes.size)
        // The decoded outer ring starts with its first pair, [-121.0, 38.0], read as longitude and
        // then latitude.
        PolyUtil.decode(perimeter.perimeterPoints)[0].let { assertEquals(38.0, it.latitude, 1e-5); assertEquals(-121.0, it.longitude, 1e-5) }
        // The RSS item, not the channel's title.
        val incident = Preferences.getInciwebIncidentInfo(context)!!.incidentList[0]
        assertEquals(listOf("Cañada Fire", "https://inciweb.example/1", "37.548"), listOf(incident.title, incident.link, incident.lat))
        // Two smoke folders, not the Legend, with day-of-year and month/day/year times of 15 June 2024 15:30 UTC.
        val smoke = Preferences.getSmokeInfo(context)!!.list
        assertEquals(listOf("Smoke (Light)", "Smoke (Heavy)"), smoke.map { it.name })
        // Both time forms must parse, as UTC, to the same epoch milliseconds.
        assertEquals(listOf(1718465400000L, 1718465400000L), smoke.map { it.startTime })
        // KML coordinates are longitude,latitude, so -121.0,38.0 becomes latitude 38.0.
        assertEquals(SerializableLatLng(38.0, -121.0), smoke[0].polygon.perimeterPoints[0])
        // Expired and no-risk outlooks are dropped, the rest sorted by risk.
        assertEquals(listOf("5", "10"), Preferences.getFireWeatherOutlookInfo(context)!!.list.map { it.dn })
        // The Canadian fire with coordinates; the camera's thumbnail.
        assertEquals(56.2 to -121.5, Preferences.getCanadaActiveFireInfo(context)!!.incidentList[0].let { it.latitude to it.longitude })
        assertEquals("https://cam.example/t.jpg", Preferences.getCameraInfo(context)!!.list[0].thumbnailUrl)
    }

    @Test
    fun failedSourcesStillLetTheRefreshFinish() {
        showEveryLayer()
        // Earlier hotspots are stored with time 0; a refresh that fetches nothing must leave them.
        Preferences.setViirsHotspots(context, HotspotInfo(listOf(Hotspot(area.id, 38.1, -121.1, 0, "N", "", "", "", ""))))
        Preferences.setGoesHotspots(context, HotspotInfo(listOf(Hotspot(area.id, 38.1, -121.1, 0, "GOES-WEST", "", "", "", ""))))
        // A short pause, so this refresh's failed attempt is recorded later than these stored
        // results.
        Thread.sleep(5)
        // Failure modes: dropped connections, a 503, a CSV whose row cannot be read, a Canadian
        // CSV without coordinate columns, and 500 for every other source.
        answers.replaceAll { path, _ ->
            when (path) {
                "/Viirs", "/Noaa" -> ({ MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) })
                "/goes" -> ({ MockResponse().setResponseCode(503).setBody("Service unavailable") })
                "/Modis" -> ({ MockResponse().setBody("header\nnot,a,row") })
                "/canada" -> ({ MockResponse().setBody("agency,firename\nab,HWF001") })
                else -> ({ MockResponse().setResponseCode(500) })
            }
        }
        refresh()
        assertReportedOnce()

        // Nothing new is stored; the earlier hotspots stay, and the status tells of the failed attempt.
        assertEquals(List(11) { null }, storedLayerSizes())
        assertEquals(listOf(1, 1), listOf(Preferences.getViirsHotspots(context).size, Preferences.getGoesHotspots(context).size))
        // The stored hotspots are older than this attempt, so the status reports the failure.
        assertEquals(ResultChecker.Status.ATTEMPT_FAILED, ResultChecker.getLastDataRetrievalStatus(context).status)
    }

    @Test
    fun cancelledCallOfAnEarlierRunDoesNotFinishTheNewOne() {
        // Fewer sources, so the run's finish hinges on the VIIRS call.
        Preferences.setShouldShowModisHotspots(context, false)
        Preferences.setShouldShowNoaaHotspots(context, false)
        Preferences.setShouldShowCrowdsourcedInfoLayer(context, false)
        val arrived = Semaphore(0)
        val gate = CountDownLatch(1)
        val viirs = answers.getValue("/Viirs")
        // The VIIRS answer signals its arrival, then holds the server thread until the gate opens,
        // for 10 s at most.
        answers["/Viirs"] = { arrived.release(); gate.await(10, SECONDS); viirs() }

        refresh()
        // Waits until the first run's VIIRS request reaches the server.
        assertTrue(arrived.tryAcquire(10, SECONDS))
        // The new run cancels the first run's VIIRS call, which must not count for the new run.
        refresh()
        // The second run's own VIIRS request also arrives and blocks.
        assertTrue(arrived.tryAcquire(10, SECONDS))
        // Half a second of idling, in which a cancellation wrongly counted toward the new run
        // would call onFinished.
        idleFor(500)
        assertEquals(0, finished)

        // Opens the gate for both requests. Only the second run's answer may complete a refresh.
        gate.countDown()
        assertReportedOnce()
    }

    private fun refresh() {
        // A new listener on each call, but all of them bump the same counter. A finish from the
        // earlier run would therefore still show in finished.
        DataRetriever.setListener(object : DataRetriever.DataRetrievalListener {
            override fun onFinished() { finished++ }
        })
        DataRetriever.refreshData(context)
    }

    private fun showEveryLayer() = with(Preferences) {
        setShouldShowGoesHotspots(context, true); setShouldShowCrowdsourcedInfoLayer(context, true)
        setShouldShowFirePerimetersLayer(context, true); setShouldShowInciwebIncidents(context, true)
        setShouldShowWildland(context, true); setShouldShowCanadaActiveFires(context, true)
        setShouldShowCalFireIncidents(context, true); setShouldShowSmokeInfoLayer(context, true)
        setShouldShowFireWeatherWatchAreas(context, true); setShouldShowFireWeatherOutlookAreas(context, true)
        setShouldShowDryThunderstormAreas(context, true); setShouldShowFireCameras(context, true)
    }

    /**
     * The order matches the expected lists in the tests. null means the layer was never stored.
     */
    private fun storedLayerSizes() = with(Preferences) {
        listOf(getCrowdsourcedInfo(context)?.list?.size, getFirePerimeterInfo(context)?.list?.size,
            getInciwebIncidentInfo(context)?.incidentList?.size, getWildlandInfo(context)?.list?.size,
            getCanadaActiveFireInfo(context)?.incidentList?.size, getCalFireIncidentInfo(context)?.incidentList?.size,
            getSmokeInfo(context)?.list?.size, getFireConditionsInfo(context)?.list?.size,
            getFireWeatherOutlookInfo(context)?.list?.size, getDryThunderstormInfo(context)?.list?.size,
            getCameraInfo(context)?.list?.size)
    }

    /** Runs the main looper, where Volley and OkHttp deliver, until the refresh reports (10 s at most), then a while longer. */
    private fun assertReportedOnce() {
        val end = System.currentTimeMillis() + 10_000
        while (finished == 0 && System.currentTimeMillis() < end) idleFor(10)
        // The extra 300 ms gives a duplicate report time to arrive before the count is checked.
        idleFor(300)
        assertEquals(1, finished)
    }

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // do-while idles at least once, even when the time has already run out.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } while (System.currentTimeMillis() < end)
    }

    /**
     * A factory rather than one response, so every request gets a fresh MockResponse.
     */
    private fun body(text: String): () -> MockResponse = { MockResponse().setBody(text) }

    /**
     * Columns after the place: brightness, scan, track, date, time 0930, satellite code,
     * confidence, version, bright_ti5, FRP and day/night.
     */
    private fun hotspotRow(place: String, satellite: String) = "$place,330.1,0.4,0.4,2024-06-15,0930,$satellite,nominal,2.0NRT,290.1,5.2,D"

    /**
     * The header names only the first two columns. Then one row inside the area and one at
     * 40.0,-100.0 outside it, both with the given satellite code.
     */
    private fun hotspotCsv(satellite: String) = "latitude,longitude,...\n" + hotspotRow(INSIDE, satellite) + "\n" + hotspotRow("40.0,-100.0", satellite)

    /**
     * The start and end times sit in the CDATA description. The polygon's first coordinate,
     * -121.0,38.0, is what the test checks.
     */
    private fun smokeFolder(name: String, time: String) = "<Folder><name>$name</name><Placemark><description><![CDATA[" +
        "<div>Start Time: $time UTC</div><div>End Time: $time UTC</div><div>Satellite: GOES-WEST</div>]]></description><Polygon>" +
        "<outerBoundaryIs><LinearRing><coordinates>-121.0,38.0 -121.1,38.1 -121.2,38.0 -121.0,38.0</coordinates></LinearRing>" +
        "</outerBoundaryIs></Polygon></Placemark></Folder>"

    /**
     * A KMZ is a zip archive; this one holds a single doc.kml entry.
     */
    private fun kmz(folders: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("doc.kml"))
            it.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Smoke</name>$folders</Document></kml>".toByteArray())
        }
    }.toByteArray()

    private companion object {
        // The centre point of the test area.
        const val INSIDE = "38.1,-121.1"
    }
}
