/*
 * Turns areas, distances and timestamps into display strings. Area and distance output follows the
 * measurement-units preference by choosing the metric, English or combined string resource, and
 * any other preference value yields an empty string. Area inputs are first brought to square
 * meters and then converted to both hectares and acres.
 */
package com.pellafen.fireguard

import android.content.Context
import android.location.Location
import android.text.format.DateUtils
import java.text.DecimalFormatSymbols
import java.util.Date
import kotlin.math.roundToInt

object MeasurementHelper {
    fun getAreaMeasurementFromHectares(context: Context, hectares: Double): String {
        return getAreaMeasurement(context, hectares * 10000)
    }

    fun getAreaMeasurementFromAcres(context: Context, acreage: Double): String {
        // An acre is 4046.8564224 m², so 10 acres become 40,468.56 m², which converts back to
        // about 4.05 ha and 10 acres.
        return getAreaMeasurement(context, acreage * 4046.8564224)
    }

    fun getAreaMeasurement(context: Context, areaSqMeters: Double): String {
        val hectares: Double = areaSqMeters / 10000
        // The factor is the reciprocal of the acre in square meters, so 10,000 m² gives 1 ha and
        // about 2.47 acres.
        val acres: Double = areaSqMeters * 0.0002471043930466279
        return when (Preferences.getMeasurementUnits(context)) {
            "Both" -> context.getString(R.string.area_measurement_both, hectares, acres)
            "Metric" -> context.getString(R.string.area_measurement_hectares, hectares)
            "English" -> context.getString(R.string.area_measurement_acres, formatAcreage(acres))
            else -> ""
        }
    }

    /**
     * Under 10 acres keeps one decimal and drops a trailing ".0" or, in locales with a decimal
     * comma, ",0" (3.0 gives "3", 3.4 gives "3.4");
     * larger values are rounded to whole acres with grouping, e.g. "1,235".
     */
    private fun formatAcreage(acres: Double): String {
        return if (acres < 10)
            String.format("%,.1f", acres).removeSuffix("${DecimalFormatSymbols.getInstance().decimalSeparator}0")
        else
            String.format("%,d", acres.roundToInt())
    }

    fun getDistanceToLocation(context: Context, latitude: Double?, longitude: Double?, userLatitude: Double?, userLongitude: Double?): String {
        if (latitude == null || longitude == null || userLatitude == null || userLongitude == null) {
            return ""
        }
        val distanceResults = FloatArray(3)
        // distanceBetween writes the distance in meters to element 0; the other elements receive
        // bearings.
        Location.distanceBetween(userLatitude, userLongitude, latitude, longitude, distanceResults)
        // Ignore locations farther away than 2,000 miles.
        if (distanceResults[0] > 3218688f) {
            return ""
        }
        // Both values truncate, so 1,999 m gives 1 km and 1 mile.
        val distanceKm = (distanceResults[0] / 1000).toInt()
        val distanceMiles = convertToMiles(distanceResults[0]).toInt()
        return when (Preferences.getMeasurementUnits(context)) {
            "Both" -> context.getString(R.string.distance_to_hotspot_both, distanceKm, distanceMiles)
            "Metric" -> context.getString(R.string.distance_to_hotspot_metric, distanceKm)
            "English" -> context.getString(R.string.distance_to_hotspot_english, distanceMiles)
            else -> ""
        }
    }

    fun getElapsedRelativeTimeHours(time: Long): String {
        // This works at hour resolution, while getElapsedRelativeTime below goes down to seconds;
        // both measure against the current clock.
        return DateUtils.getRelativeTimeSpanString(time, Date().time,
                DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_TIME).toString()
    }

    fun getElapsedRelativeTime(time: Long): String {
        return DateUtils.getRelativeTimeSpanString(time, Date().time,
                DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_TIME).toString()
    }

    private fun convertToMiles(meters: Float): Double {
        // 1,609.344 m gives 1.0 mile.
        return meters * 0.0006213711922373339
    }
}
