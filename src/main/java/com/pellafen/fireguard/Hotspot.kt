/*
 * Holds one fire detection and turns its raw fields into display values: age-based marker hues and
 * drawables, local date text, and resource strings for confidence, satellite, sensor, day/night,
 * detection method and radiative power. Age is recomputed from the device clock on every call
 * through numHoursAgo, so the window check, hue and drawable change as time passes, and calls made
 * near a band edge can disagree. The satellite checks compare the satellite field with the
 * companion codes and feed the text getters. Unmatched codes fall back to the raw field value, or
 * to an empty string for sensor, method and power.
 */
package com.pellafen.fireguard

import android.content.Context
import android.graphics.Color

import java.io.Serializable
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class Hotspot(
    val areaOfInterestId: Int,
    val latitude: Double,
    val longitude: Double,
    val acquisitionDatetime: Long,
    val satellite: String,
    val confidence: String,
    val fireRadiativePower: String,
    val dayOrNight: String,
    val methodOfDetection: String
) : Serializable {

    /**
     * Whole hours between now and acquisitionDatetime in epoch milliseconds, truncated toward
     * zero: 11 h 59 min gives 11. A future timestamp gives zero or a negative count, which every
     * band below treats as the newest.
     */
    private fun numHoursAgo(): Int {
        val timeDifference: Long = Date().time - acquisitionDatetime
        return TimeUnit.MILLISECONDS.toHours(timeDifference).toInt()
    }

    /**
     * Strict less-than: at 47 h 59 min the count is 47 and passes, but from 48 whole hours on it
     * fails.
     */
    fun isDetectionTimeWithinWindow(): Boolean {
        // Don't show hotspots older than 48 hours
        return numHoursAgo() < 48
    }

    /**
     * Returns an HSV hue in degrees, stepping from red toward yellow in 12-hour bands, and must
     * keep the same bands as getMarkerPointDrawableRes. For example, 30 hours gives 34f. Ages of
     * 36 hours or more get 48f, including ages past the 48-hour window.
     */
    fun getMarkerColor(): Float {
        val hours = numHoursAgo()
        return when {
            hours < 12 -> 6f
            hours < 24 -> 20f
            hours < 36 -> 34f
            else -> 48f
        }
    }

    fun getMarkerColorAsColorInt(): Int {
        // Saturation and value are both full, so only the age band changes the colour.
        return Color.HSVToColor(floatArrayOf(getMarkerColor(), 1f, 1f))
    }

    /**
     * Uses the same bands as getMarkerColor; for example, 20 hours picks the red drawable.
     */
    fun getMarkerPointDrawableRes(): Int {
        val hours = numHoursAgo()
        return when {
            hours < 12 -> R.drawable.ic_hotspot_bright_red
            hours < 24 -> R.drawable.ic_hotspot_red
            hours < 36 -> R.drawable.ic_hotspot_orange
            else -> R.drawable.ic_hotspot_yellow
        }
    }

    /**
     * Uses a medium date and a short time in the device's default locale and time zone, both read
     * on each call.
     */
    fun getLocalOverpassDatetime(): String {
        val format: DateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            Locale.getDefault()
        )
        format.timeZone = TimeZone.getDefault()
        return format.format(Date(acquisitionDatetime))
    }

    /**
     * Matches the confidence codes exactly and case-sensitively; any other value is returned
     * unchanged.
     */
    fun getConfidenceText(context: Context): String {
        return when (confidence) {
            VIIRS_CONFIDENCE_CODE_LOW -> context.getString(R.string.hotspot_detail_info_confidence_low)
            VIIRS_CONFIDENCE_CODE_NOMINAL -> context.getString(R.string.hotspot_detail_info_confidence_nominal)
            VIIRS_CONFIDENCE_CODE_HIGH -> context.getString(R.string.hotspot_detail_info_confidence_high)
            else -> confidence
        }
    }

    fun isSuomiNpp(): Boolean {
        return VIIRS_SATELLITE_CODE_SUOMI_NPP == satellite
    }

    fun isModis(): Boolean {
        return MODIS_SATELLITE_CODE_TERRA == satellite
    }

    fun isGoesEast(): Boolean {
        return SATELLITE_CODE_GOES_EAST == satellite
    }

    fun isGoesWest(): Boolean {
        return SATELLITE_CODE_GOES_WEST == satellite
    }

    fun isNoaa(): Boolean {
        return SATELLITE_CODE_NOAA == satellite
    }

    fun isGoes(): Boolean {
        return isGoesEast() || isGoesWest()
    }

    /**
     * True when satellite matches none of the five codes; isGoes covers the two GOES codes checked
     * here.
     */
    fun isOther(): Boolean {
        return !isSuomiNpp() && !isModis() && !isNoaa() && !isGoesEast() && !isGoesWest()
    }

    /**
     * The codes are distinct, so at most one branch matches; an unknown code is shown as is.
     */
    fun getSatelliteText(context: Context): String {
        return when {
            isSuomiNpp() -> context.getString(R.string.hotspot_detail_info_satellite_n)
            isModis() -> context.getString(R.string.hotspot_detail_info_satellite_t)
            isGoesEast() -> context.getString(R.string.hotspot_detail_info_satellite_goes_east)
            isGoesWest() -> context.getString(R.string.hotspot_detail_info_satellite_goes_west)
            isNoaa() -> context.getString(R.string.hotspot_detail_info_satellite_noaa_twenty)
            else -> satellite
        }
    }

    /**
     * Suomi NPP, NOAA and both GOES codes share one sensor string, and unknown satellites get an
     * empty string.
     */
    fun getSensorText(context: Context): String {
        return when {
            isSuomiNpp() || isNoaa() || isGoes() -> context.getString(R.string.hotspot_detail_info_detection_text_viirs)
            isModis() -> context.getString(R.string.hotspot_detail_info_detection_text_modis)
            else -> ""
        }
    }

    /**
     * The night code has the same value as the Suomi NPP satellite code but is only compared
     * against dayOrNight.
     */
    fun getDayNightText(context: Context): String {
        return when (dayOrNight) {
            VIIRS_DAYNIGHT_CODE_DAY -> context.getString(R.string.hotspot_detail_info_daynight_day)
            VIIRS_DAYNIGHT_CODE_NIGHT -> context.getString(R.string.hotspot_detail_info_daynight_night)
            else -> dayOrNight
        }
    }

    /**
     * Only GOES detections get method text; every other satellite returns empty, even when
     * methodOfDetection is set.
     */
    fun getMethodOfDetectionText(context: Context): String {
        return if (isGoes()) {
            when (methodOfDetection) {
                METHOD_OF_DETECTION_ANALYSIS -> context.getString(R.string.hotspot_detail_info_method_of_detection_analysis)
                METHOD_OF_DETECTION_FDC -> context.getString(R.string.hotspot_detail_info_method_of_detection_fdc)
                METHOD_OF_DETECTION_VIIRS -> context.getString(R.string.hotspot_detail_info_method_of_detection_viirs)
                else -> methodOfDetection
            }
        } else {
            ""
        }
    }

    /**
     * Only an exact string match on "-999.000" returns empty, so a value such as "-999.0" would
     * still be formatted. Any other value goes through NumberFormattingHelper into the resource
     * format string, and String.format uses the default locale.
     */
    fun getFrpText(context: Context): String {
        return if ("-999.000" == fireRadiativePower) {
            ""
        } else {
            String.format(
                context.getString(R.string.hotspot_detail_info_fire_radiative_power),
                NumberFormattingHelper.formatFrp(fireRadiativePower)
            )
        }
    }

    /**
     * Raw codes matched against the satellite, confidence, dayOrNight and methodOfDetection
     * fields.
     */
    companion object {
        private const val VIIRS_SATELLITE_CODE_SUOMI_NPP = "N"
        private const val SATELLITE_CODE_NOAA = "1"
        private const val SATELLITE_CODE_GOES_EAST = "GOES-EAST"
        private const val SATELLITE_CODE_GOES_WEST = "GOES-WEST"
        private const val VIIRS_CONFIDENCE_CODE_LOW = "low"
        private const val VIIRS_CONFIDENCE_CODE_NOMINAL = "nominal"
        private const val VIIRS_CONFIDENCE_CODE_HIGH = "high"
        private const val MODIS_SATELLITE_CODE_TERRA = "T"
        private const val VIIRS_DAYNIGHT_CODE_DAY = "D"
        private const val VIIRS_DAYNIGHT_CODE_NIGHT = "N"
        private const val METHOD_OF_DETECTION_VIIRS = "VIIRS"
        private const val METHOD_OF_DETECTION_FDC = "FDC"
        private const val METHOD_OF_DETECTION_ANALYSIS = "ANALYSIS"
    }
}
