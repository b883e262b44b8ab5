/*
 * Builds predicted satellite ground-track markers from TLE text supplied by FirebaseHelper.
 * getOrbitalPositions gives up with an empty list when the TLE text is blank or its update date is
 * missing, unparseable or more than 7 days away from now. Otherwise it reads the text as pairs of
 * lines, builds a SatTrak for each pair, and adds timed markers for every satellite whose display
 * preference allows it. getName maps the same satellite IDs to display strings.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import gov.nasa.arc.mct.satellite.utilities.SatTrak
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Converts a TLE to a list of markers represent orbital positions.
 */
object OrbitalTrackHelper {

    private const val TAG = "OrbitalTrackHelper"

    // Satellite IDs.
    const val NOAA_ID = "43013"
    const val NPP_ID = "37849"
    const val TERRA_ID = "25994"

    fun getOrbitalPositions(context: Context): List<OrbitalMarker> {
        val tleInfo = FirebaseHelper.getTle(context)
        if (tleInfo.isBlank()) {
            Log.e(TAG, "TLE info not found")
            return emptyList()
        }

        // TLE info older than 7 days is not used.
        try {
            val tleUpdateDateString = FirebaseHelper.getLastTleUpdateDate(context)
            val humanReadableFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            humanReadableFormat.timeZone = TimeZone.getTimeZone("UTC")
            // The date is read as midnight UTC of that day, so the 7-day check compares against
            // that instant.
            val tleUpdateDate = humanReadableFormat.parse(tleUpdateDateString)

            if (tleUpdateDate != null) {
                // abs makes a date in the future count as well, so a date 8 days ahead is also
                // rejected.
                val elapsedTime = abs(Date().time - tleUpdateDate.time)
                if (elapsedTime > TimeUnit.DAYS.toMillis(7)) {
                    Log.e(TAG, "TLE info too old to use")
                    return emptyList()
                }
            } else {
                return emptyList()
            }
        } catch (e: ParseException) {
            Log.e(TAG, "TLE update date unavailable")
            return emptyList()
        }

        val tleData = tleInfo.split("|")
        val markers = ArrayList<OrbitalMarker>()
        var i = 0
        // Pieces are consumed two at a time, and an unpaired last piece is ignored; 5 pieces yield
        // pairs (0,1) and (2,3), and piece 4 is dropped.
        while (i < tleData.size -1) {
            val line1 = tleData[i].trim()
            val line2 = tleData[i+1].trim()
            val satTrak = SatTrak("", line1, line2)
            i += 2

            // IDs other than the three constants are always shown.
            val shouldShow = when (satTrak.satNumber) {
                TERRA_ID -> Preferences.shouldShowModisHotspots(context)
                NPP_ID -> Preferences.shouldShowViirsHotspots(context)
                NOAA_ID -> Preferences.shouldShowNoaaHotspots(context)
                else -> true
            }

            if (shouldShow) {

                // One marker every 2 minutes.
                for (markerIndex in 0..91) {

                    // The 92 markers run from now to 91 × 120000 ms, which is 182 minutes ahead.
                    val markerTime = System.currentTimeMillis() + markerIndex * 120000L
                    val latitude = satTrak.getLatitude(markerTime) * 180.0 / Math.PI  // Radians to degrees.
                    val longitude = satTrak.getLongitude(markerTime) * 180.0 / Math.PI
                    markers.add(
                        OrbitalMarker(
                            satTrak.satNumber, markerTime, latitude, longitude))
                }
            }
        }

        return markers
    }


    fun getName(context: Context, satelliteId: String): String {
        return when (satelliteId) {
            TERRA_ID -> context.getString(R.string.satellite_overpass_terra)
            NPP_ID -> context.getString(R.string.satellite_overpass_npp)
            // An unknown ID is returned unchanged as its own label.
            NOAA_ID -> context.getString(R.string.satellite_overpass_noaa)
            else -> satelliteId
        }
    }
}
