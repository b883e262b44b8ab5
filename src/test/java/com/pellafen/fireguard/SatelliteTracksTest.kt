/*
 * Tests the satellite positions computed from Remote Config TLEs and their drawing on the area
 * editor's map. Before each test the user is unlocked, and the current tle and tleUpdateDate
 * strings are copied into savedConfig. setTle reads that copy, so it only works after this setup
 * and always starts from the same values, never from an earlier rewrite. It puts its rewritten
 * values in as Remote Config defaults, and after each test the copy goes back in the same way.
 * Epochs and update dates come from the real clock, in UTC.
 */
package com.pellafen.fireguard

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Overpass tracks: positions from the TLEs in the config, drawn on the map screen. */
@RunWith(RobolectricTestRunner::class)
class SatelliteTracksTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var savedConfig: Map<String, Any>

    @Before
    fun unlockAndKeepConfig() {
        // Only an unlocked user reads Remote Config, where a test can set the TLE values.
        Preferences.setUserLocked(context, false)
        FirebaseHelper.getTle(context)
        val config = FirebaseRemoteConfig.getInstance()
        savedConfig = mapOf("tle" to config.getString("tle"), "tleUpdateDate" to config.getString("tleUpdateDate"))
    }

    @After
    fun restoreConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(savedConfig)
    }

    /**
     * Formats, in UTC, the moment daysAgo × 86 400 000 ms before now. Int times Long gives a Long,
     * so the product does not overflow; day(9, "yyyy-MM-dd") is the date nine days back.
     */
    private fun day(daysAgo: Int, pattern: String) = SimpleDateFormat(pattern, Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    /** The first satellites of the config's TLEs, given today's epoch, and the TLE date. */
    private fun setTle(satellites: Int, updateDaysAgo: Int) {
        // Keeps two '|'-separated entries per satellite, a TLE's two lines, from the start of the
        // saved list. On each line starting "1 ", characters 18 to 22 are the epoch's two-digit
        // year and day of year. Writing today's yyDDD there moves every epoch to today while its
        // fraction of a day stays, so only tleUpdateDate varies between tests.
        val tle = (savedConfig["tle"] as String).split("|").take(2 * satellites)
            .joinToString("|") { if (it.startsWith("1 ")) it.replaceRange(18, 23, day(0, "yyDDD")) else it }
        FirebaseRemoteConfig.getInstance()
            .setDefaultsAsync(mapOf("tle" to tle, "tleUpdateDate" to day(updateDaysAgo, "yyyy-MM-dd")))
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6371 km. Two points one
     * degree of latitude apart on one meridian give h ≈ 7.6e-5 and asin(sqrt(h)) ≈ 0.00873, so
     * about 111 km.
     */
    private fun distanceKm(a: OrbitalMarker, b: OrbitalMarker): Double {
        val (lat1, lat2) = Math.toRadians(a.latitude) to Math.toRadians(b.latitude)
        val h = sin((lat2 - lat1) / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).let { it * it }
        return 2 * 6371 * asin(sqrt(h))
    }

    @Test
    fun positionsFollowAGroundTrack() {
        setTle(satellites = 1, updateDaysAgo = 1)

        val positions = OrbitalTrackHelper.getOrbitalPositions(context)

        // 92 positions two minutes apart cover 91 steps, the 182 minutes named below.
        assertEquals(92, positions.size)
        assertTrue(positions.all { it.satellite == OrbitalTrackHelper.TERRA_ID })
        // A 98.08° inclination keeps the track within 81.92° of the equator; 182 minutes span
        // more than one 99-minute orbit, so it nears both limits.
        assertTrue(positions.all { abs(it.latitude) <= 82.0 && abs(it.longitude) <= 180.0 })
        assertTrue(positions.maxOf { it.latitude } > 75.0 && positions.minOf { it.latitude } < -75.0)
        positions.zipWithNext().forEach { (a, b) ->
            assertTrue(abs(b.overpassTimeUtc - a.overpassTimeUtc - 120_000L) < 1_000L)
            // About 7 km/s over the ground: some 800 km each two minutes.
            assertTrue("${distanceKm(a, b)} km", distanceKm(a, b) in 500.0..1500.0)
        }
    }

    @Test
    fun outdatedTleGivesNoPositions() {
        // The epoch is still today; only the update date moves back. Nine days counts as outdated,
        // while one day (above) and the same day (below) still give positions.
        setTle(satellites = 1, updateDaysAgo = 9)

        assertTrue(OrbitalTrackHelper.getOrbitalPositions(context).isEmpty())
    }

    @Test
    fun mapScreenDrawsTheEnabledSatellitesTracks() {
        setTle(satellites = 3, updateDaysAgo = 0)
        Preferences.setShouldShowSatellites(context, true)
        Preferences.setShouldShowNoaaHotspots(context, false)
        val area = AreaOfInterest(name = "Area", polygonPoints = listOf(
            SerializableLatLng(40.0, -120.0), SerializableLatLng(41.0, -120.0), SerializableLatLng(41.0, -121.0)))
        // The area must be stored before the activity starts, since the intent carries only its
        // id.
        MonitoredAreas.add(context, area)

        val intent = Intent(context, EditActivity::class.java).putExtra(EditActivity.EXTRA_AREA_ID, area.id)
        val activity = Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
        lateinit var map: GoogleMap
        // map is lateinit, so the loop below can read it only once this callback has run; before
        // that, reading it throws.
        activity.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        // The positions are computed on the thread pool, then drawn on the main thread.
        var tracks = emptyList<Marker>()
        // Up to 200 rounds about 50 ms apart, some ten seconds. Each round runs the main looper's
        // queued tasks, then looks for track markers, told apart by a String tag starting with
        // "T".
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            tracks = map.markers.filter { (it.tag as? String)?.startsWith("T") == true }
            if (tracks.isNotEmpty()) break
            Thread.sleep(50)
        }

        // Terra and Suomi NPP, not NOAA-20 whose preference is off.
        assertEquals(listOf("25994", "37849"), tracks.map { it.title.substringBefore(" ") }.distinct())
        assertEquals(184, tracks.size)
        // Each satellite's current position gets the satellite icon, the others a tiny one.
        assertEquals(2, tracks.count { it.icon.resourceId == R.drawable.ic_satellite_foreground })
        assertEquals(listOf(92, 92), map.polylines.map { it.points.size })
        // The polylines' points, in order, equal the track markers' positions, so each line runs
        // through its own satellite's markers.
        assertEquals(tracks.map { it.position }, map.polylines.flatMap { it.points })
    }
}
