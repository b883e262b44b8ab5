/*
 * Keeps the app's settings, cached feed data and bookkeeping timestamps in two SharedPreferences
 * stores: a device-protected store that can be read before the user unlocks the device, and the
 * regular default store, which is used only once the user is unlocked. Every write goes through
 * put helpers that always update the device-protected store and also update the regular one when
 * unlocked. Every read comes from the regular store when unlocked and from the device-protected
 * store otherwise. Because the lock flag decides which store is used, setUserLocked must keep it
 * current, and getPrefs copies the regular store across once. Feed data is stored as Gson JSON
 * strings, each paired with a write timestamp that the staleness checks compare against the
 * current time.
 */
package com.pellafen.fireguard

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Provides access to FireGuard's settings stored in the app's SharedPreferences.
 */
object Preferences {
    /**
     * Keys for stored values. Changing one of these strings leaves the old value unreachable, so
     * reads return their defaults until new data is written under the new key. Settings are stored
     * under keys taken from string resources instead, which context.getString resolves to their
     * text.
     */
    private const val PREFS_IS_LOCKED = "isLocked"
    /**
     * Written to the device-protected store right after the regular store has been copied into it,
     * so the copy in getPrefs runs at most once unless this key is removed.
     */
    private const val PREFS_MIGRATED = "prefs_migrated"
    /**
     * Raised by invalidateData and consumed by getAndResetShouldReloadData.
     */
    private const val PREFS_IS_DIRTY_FLAG = "dirty"
    private const val PREFS_LAST_ATTEMPT_TIMESTAMP = "last_attempt_timestamp"
    /**
     * Written by both setViirsHotspots and setNoaaHotspots. getHotspots checks it to decide
     * whether any stored hotspot list is too old to return.
     */
    private const val PREFS_LAST_SUCCESS_TIMESTAMP = "last_success_time"
    private const val PREFS_HOTSPOTS_SUOMI_NPP = "hotspots_suomi_npp"
    private const val PREFS_HOTSPOTS_TERRA = "hotspots_modis"
    private const val PREFS_HOTSPOTS_NOAA = "hotspots_noaa"
    private const val PREFS_HOTSPOTS_GOES = "hotspots_goes"
    private const val PREFS_LAST_CROWDSOURCED_INFO_UPDATE_TIMESTAMP = "lastCrowdsourcedInfoUpdate"
    private const val PREFS_LAST_PERIMETER_INFO_UPDATE_TIMESTAMP = "lastFhPerimInfoUpdate_rev"
    private const val PREFS_LAST_INCIWEB_INCIDENT_INFO_UPDATE_TIMESTAMP = "lastInciwebIncidentUpdate_rev"
    private const val PREFS_LAST_KML_SMOKE_INFO_UPDATE_TIMESTAMP = "lastSmokeKmlUpdate"
    private const val PREFS_LAST_CAMERA_UPDATE_TIMESTAMP = "lastCameraUpdate_rev"
    /**
     * Holds the JSON list of past incident notifications, which is pruned to the last 180 days
     * whenever it is read.
     */
    private const val PREFS_CROWDSOURCED_INCIDENT_NOTIFICATIONS = "prefsCrowdsourcedIncidentNotifications"
    private const val PREFS_LAST_BATTERY_PROMPT_TIMESTAMP = "lastBatteryPrompt"
    private const val PREFS_LAST_CONDITIONS_INFO_UPDATE_TIMESTAMP = "lastConditionsUpdate_rev"
    private const val PREFS_LAST_FIRE_WEATHER_OUTLOOK_UPDATE_TIMESTAMP = "lastFireWeatherOutlookUpdate_rev"
    private const val PREFS_LAST_DRY_THUNDERSTORM_UPDATE_TIMESTAMP = "lastDryThunderstormUpdate_rev"
    private const val PREFS_CROWDSOURCED_INFO = "crowdsourcedIncidents"
    private const val PREFS_PERIMETER_INFO = "fhPerimeterInfo_rev"
    private const val PREFS_DRY_THUNDERSTORM_INFO = "dryThunderstormInfo_rev"
    private const val PREFS_FIRE_WEATHER_OUTLOOK_INFO = "weatherOutlookInfo_rev"
    private const val PREFS_FIRE_CONDITIONS_AREA_INFO = "watchesAndWarningsInfo_rev"
    private const val PREFS_KML_SMOKE_INFO = "smoke"
    private const val PREFS_LAST_CAL_FIRE_INCIDENT_INFO_UPDATE_TIMESTAMP = "lastCalFireIncidentUpdate"
    private const val PREFS_CAL_FIRE_INCIDENT_INFO = "calFireIncidents"
    private const val PREFS_LAST_CANADA_ACTIVE_FIRE_UPDATE_TIMESTAMP = "lastCanadaActiveFireUpdate"
    private const val PREFS_CANADA_FIRE_INFO = "canadaIncidents"
    private const val PREFS_INCIWEB_INCIDENT_INFO = "incidents_rev2"
    private const val PREFS_WILDLAND_INFO = "wildland"
    private const val PREFS_CAMERA_INFO = "cameras_rev"
    /**
     * Returned when no battery prompt has been recorded; isTimeForNextBatteryPrompt treats this
     * value as meaning a prompt is due now.
     */
    private const val PREFS_LAST_BATTERY_PROMPT_TIMESTAMP_DEFAULT = -1L

    /**
     * Returns the device-protected preferences, migrating the regular preferences into them once
     * when the user is unlocked.
     */
    fun getPrefs(context: Context): SharedPreferences {
        // Every put and get helper reaches this method, so the one-time copy can happen on
        // whichever call first runs after the user unlocks.
        return getDpsPrefs(context).apply {
            // getRegularPrefs returns null while isUserLocked is true, so the copy is skipped
            // while locked and retried on a later call.
            if (!getBoolean(PREFS_MIGRATED, false) && getRegularPrefs(context) != null) {
                // Overwrites each device-protected entry that has the same key as a regular entry.
                // Keys that exist only in the device-protected store, such as the lock flag, are
                // kept.
                getRegularPrefs(context)!!.copyTo(this)

                // Written through a separate editor after the copy. apply updates the in-memory
                // map at once, so any call back into getPrefs made during the refresh below
                // already sees the flag as set.
                edit().putBoolean(PREFS_MIGRATED, true).apply()

                // A refresh is requested only when MonitoredAreas reports at least one defined
                // area; otherwise the copy finishes silently.
                if (MonitoredAreas.isAtLeastOneDefined(context)) {
                    DataRetriever.refreshData(context)
                }
            }
        }
    }

    private fun getDpsPrefs(context: Context): SharedPreferences {
        // The !! throws if the compat call returns no context. The returned store is named fg_pref
        // and lives in device-protected storage.
        val dpsContext = ContextCompat.createDeviceProtectedStorageContext(context)
        return dpsContext!!.getSharedPreferences("fg_pref", Context.MODE_PRIVATE)
    }

    // Credential-encrypted preferences are only available once the user has unlocked the device
    private fun getRegularPrefs(context: Context): SharedPreferences? =
        if (isUserLocked(context)) null else PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Defaults to true. Until setUserLocked(false) has been called, the regular store is never
     * read or written, and all traffic goes to the device-protected store.
     */
    fun isUserLocked(context: Context): Boolean =
        getDpsPrefs(context).getBoolean(PREFS_IS_LOCKED, true)

    fun setUserLocked(context: Context, locked: Boolean) {
        // Written only to the device-protected store, because this flag must be readable while
        // locked and is what the choice of store depends on.
        getDpsPrefs(context).edit().putBoolean(PREFS_IS_LOCKED, locked).apply()
    }

    /**
     * Copies the whole device-protected store into the regular one when the device-protected
     * crowdsourced-info timestamp is newer; this is how writes made while locked reach the regular
     * store. Only that one timestamp is compared. For example, regular 1000 against
     * device-protected 2000 copies everything, while equal values copy nothing. When the user is
     * locked, the regular value reads as 0 but getRegularPrefs returns null, so nothing is copied.
     */
    fun copyValues(context: Context) {
        Log.e("Preferences", "Copying values to credential-encrypted SharedPreferences.")
        val regularLastUpdate =
            getRegularPrefs(context)?.getLong(PREFS_LAST_CROWDSOURCED_INFO_UPDATE_TIMESTAMP, 0) ?: 0
        if (regularLastUpdate < getPrefs(context).getLong(PREFS_LAST_CROWDSOURCED_INFO_UPDATE_TIMESTAMP, 0)) {
            val prefs = getPrefs(context)
            val regularPrefs = getRegularPrefs(context)
            if (regularPrefs != null) {
                // Entries with matching keys in the regular store are overwritten, and keys that
                // exist only in the regular store stay.
                prefs.copyTo(regularPrefs)
            }
        }
    }

    /**
     * The device-protected store is always written, and the regular store only when unlocked, so
     * whichever store a later read picks holds the new value.
     */
    private fun putBoolean(context: Context, key: String, value: Boolean) {
        getPrefs(context).edit().putBoolean(key, value).apply()
        getRegularPrefs(context)?.edit()?.putBoolean(key, value)?.apply()
    }

    private fun putBoolean(context: Context, keyStringResId: Int, value: Boolean) {
        // The stored key is the resource's text, not its numeric id, so both overloads write to
        // the same entry for the same text.
        putBoolean(context, context.getString(keyStringResId), value)
    }

    /**
     * Same two-store write as putBoolean, with the key resolved from a string resource.
     */
    private fun putInt(context: Context, keyStringResId: Int, value: Int) {
        val key = context.getString(keyStringResId)
        getPrefs(context).edit().putInt(key, value).apply()
        getRegularPrefs(context)?.edit()?.putInt(key, value)?.apply()
    }

    private fun putLong(context: Context, key: String, value: Long) {
        getPrefs(context).edit().putLong(key, value).apply()
        getRegularPrefs(context)?.edit()?.putLong(key, value)?.apply()
    }

    private fun putString(context: Context, key: String, value: String) {
        getPrefs(context).edit().putString(key, value).apply()
        getRegularPrefs(context)?.edit()?.putString(key, value)?.apply()
    }

    private fun putString(context: Context, keyStringResId: Int, value: String) {
        putString(context, context.getString(keyStringResId), value)
    }

    /**
     * Reads from the regular store when the user is unlocked, otherwise from the device-protected
     * copy kept up to date by the put helpers.
     */
    private fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
        (getRegularPrefs(context) ?: getPrefs(context)).getBoolean(key, defaultValue)

    private fun getBoolean(context: Context, keyStringResId: Int, defaultValue: Boolean): Boolean =
        getBoolean(context, context.getString(keyStringResId), defaultValue)

    private fun getInt(context: Context, keyStringResId: Int, defaultValue: Int): Int =
        (getRegularPrefs(context) ?: getPrefs(context)).getInt(context.getString(keyStringResId), defaultValue)

    private fun getLong(context: Context, key: String, defaultValue: Long): Long =
        (getRegularPrefs(context) ?: getPrefs(context)).getLong(key, defaultValue)

    private fun getLong(context: Context, keyStringResId: Int, defaultValue: Long): Long =
        getLong(context, context.getString(keyStringResId), defaultValue)

    /**
     * The Elvis operator covers a missing or null stored string, so callers always get a non-null
     * result.
     */
    private fun getString(context: Context, key: String, defaultValue: String): String =
        (getRegularPrefs(context) ?: getPrefs(context)).getString(key, defaultValue) ?: defaultValue

    private fun getString(context: Context, keyStringResId: Int, defaultValue: String): String =
        getString(context, context.getString(keyStringResId), defaultValue)

    /**
     * Copies each non-null entry of this store into dest through a single editor that is applied
     * once at the end. Entries in dest under other keys are left untouched. A value of any type
     * other than the six listed makes error throw IllegalStateException before apply, so dest
     * receives none of the queued changes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun SharedPreferences.copyTo(dest: SharedPreferences) {
        val editor = dest.edit()
        for ((key, value) in all) {
            // Null values are skipped, so they never overwrite an existing entry in dest.
            if (value == null) continue
            when (value) {
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> error("Unknown value type: $value")
            }
        }
        editor.apply()
    }

    fun isAutoUpdateEnabled(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_auto_update, false)

    fun setAutoUpdateEnabled(context: Context, enabled: Boolean) =
        putBoolean(context, R.string.setting_key_auto_update, enabled)

    /**
     * Returns 2 when nothing is stored.
     */
    fun getUpdateFrequency(context: Context): Int =
        getInt(context, R.string.setting_key_update_frequency, 2)

    fun setUpdateFrequency(context: Context, updatesPerDay: Int) =
        putInt(context, R.string.setting_key_update_frequency, updatesPerDay)

    fun getIsWifiRequiredForUpdate(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_update_on_wifi_only, true)

    fun setIsWifiRequiredForUpdate(context: Context, required: Boolean) =
        putBoolean(context, R.string.setting_key_update_on_wifi_only, required)

    fun getIsChargingRequiredForUpdate(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_update_requires_charging, false)

    fun setIsChargingRequiredForUpdate(context: Context, required: Boolean) =
        putBoolean(context, R.string.setting_key_update_requires_charging, required)

    fun shouldAlertForHotspots(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_detection_alerts, false)

    fun setShouldAlertForHotspots(context: Context, shouldAlert: Boolean) =
        putBoolean(context, R.string.setting_key_detection_alerts, shouldAlert)

    /**
     * Returns 1 when nothing is stored.
     */
    fun getHotspotAlertThreshold(context: Context): Int =
        getInt(context, R.string.setting_key_detection_threshold, 1)

    fun setHotspotAlertThreshold(context: Context, newValue: Int) =
        putInt(context, R.string.setting_key_detection_threshold, newValue)

    fun shouldAlertForCrowdsourcedReports(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_report_alerts, false)

    /**
     * Turning alerts on also turns on the crowdsourced map layer; turning them off leaves the
     * layer setting unchanged. The AlertFirebaseMessagingHelper subscribe or unsubscribe call is
     * made on every call, even when the stored value is already the same.
     */
    fun setShouldAlertForCrowdsourcedReports(context: Context, shouldAlert: Boolean) {
        putBoolean(context, R.string.setting_key_report_alerts, shouldAlert)
        if (shouldAlert) {
            enableBooleanPreference(context, R.string.setting_key_show_crowdsourced_info)
        }
        if (shouldAlert) {
            AlertFirebaseMessagingHelper.subscribeToFcmCrowdsourcedAlertsTopic()
        } else {
            AlertFirebaseMessagingHelper.unsubscribeFromFcmCrowdsourcedAlertsTopic()
        }
    }

    fun shouldShowFirePerimetersLayer(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_nifc_fire_perimeters, false)

    fun setShouldShowFirePerimetersLayer(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_nifc_fire_perimeters, show)

    /**
     * When no value is stored, the default depends on the device locale: true only for the country
     * code US.
     */
    fun shouldShowCrowdsourcedInfoLayer(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_crowdsourced_info, isDefaultCrowdsourcedLayersEnabled())

    fun setShouldShowCrowdsourcedInfoLayer(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_crowdsourced_info, show)

    fun shouldShowInciwebIncidents(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_inciweb, false)

    fun setShouldShowInciwebIncidents(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_inciweb, show)

    fun shouldShowWildland(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_wildland, false)

    fun setShouldShowWildland(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_wildland, show)

    fun shouldShowCanadaActiveFires(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_canada_fires, false)

    fun setShouldShowCanadaActiveFires(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_canada_fires, show)

    fun shouldShowCalFireIncidents(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_cal_fire, false)

    fun setShouldShowCalFireIncidents(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_cal_fire, show)

    fun shouldShowSmokeInfoLayer(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_smoke, false)

    fun setShouldShowSmokeInfoLayer(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_smoke, show)

    fun shouldShowTraffic(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_traffic, false)

    fun setShouldShowTraffic(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_traffic, show)

    fun shouldShowFireWeatherWatchAreas(context: Context): Boolean =
        getBoolean(
            context,
            R.string.setting_key_show_fire_weather_watch_areas,
            false
        )

    fun setShouldShowFireWeatherWatchAreas(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_fire_weather_watch_areas, show)

    fun shouldShowFireWeatherWarningAreas(context: Context): Boolean =
        getBoolean(
            context,
            R.string.setting_key_show_fire_weather_warning_areas,
            false
        )

    fun setShouldShowFireWeatherWarningAreas(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_fire_weather_warning_areas, show)

    fun shouldShowFireWeatherOutlookAreas(context: Context): Boolean =
        getBoolean(
            context,
            R.string.setting_key_show_fire_weather_outlook_areas,
            false
        )

    fun setShouldShowFireWeatherOutlookAreas(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_fire_weather_outlook_areas, show)

    fun shouldShowDryThunderstormAreas(context: Context): Boolean =
        getBoolean(
            context,
            R.string.setting_key_show_dry_thunderstorm_areas,
            false
        )

    fun setShouldShowDryThunderstormAreas(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_dry_thunderstorm_areas, show)

    fun shouldShowFireCameras(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_fire_cameras, false)

    fun setShouldShowFireCameras(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_fire_cameras, show)

    fun shouldShowViirsHotspots(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_viirs_hotspots, true)

    fun shouldShowModisHotspots(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_modis_hotspots, true)

    fun setShouldShowModisHotspots(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_modis_hotspots, show)

    fun shouldShowNoaaHotspots(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_noaa_hotspots, true)

    fun setShouldShowNoaaHotspots(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_noaa_hotspots, show)

    /**
     * Defaults to false, while the VIIRS, MODIS and NOAA hotspot settings above default to true.
     */
    fun shouldShowGoesHotspots(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_goes_noaa_hotspots, false)

    fun setShouldShowGoesHotspots(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_goes_noaa_hotspots, show)

    fun shouldShowSatellites(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_satellite_tracks, false)

    fun setShouldShowSatellites(context: Context, shouldShowSatellites: Boolean) =
        putBoolean(context, R.string.setting_key_show_satellite_tracks, shouldShowSatellites)

    fun shouldShowHeatMap(context: Context): Boolean =
        getBoolean(context, R.string.setting_key_show_heat_map, false)

    fun setShouldShowHeatMap(context: Context, show: Boolean) =
        putBoolean(context, R.string.setting_key_show_heat_map, show)

    /**
     * The default is itself read from a string resource on every call rather than being a
     * constant.
     */
    fun getHotspotMarkerType(context: Context): String =
        getString(
            context,
            R.string.setting_key_hotspot_marker_style,
            context.getString(R.string.setting_hotspot_marker_type_alternate)
        )

    fun setHotspotMarkerType(context: Context, type: String) =
        putString(context, R.string.setting_key_hotspot_marker_style, type)

    fun getMapColors(context: Context): String =
        getString(context, R.string.setting_key_map_colors, context.getString(R.string.setting_map_colors_system))

    fun setMapColors(context: Context, newValue: String) =
        putString(context, R.string.setting_key_map_colors, newValue)

    /**
     * The default comes from getDefaultAreaUnits, so an unset value follows the device locale at
     * the time of the call.
     */
    fun getMeasurementUnits(context: Context): String =
        getString(context, R.string.setting_key_units, getDefaultAreaUnits())

    fun setMeasurementUnits(context: Context, newValue: String) =
        putString(context, R.string.setting_key_units, newValue)

    /**
     * Example: country code LR returns English, while GB returns Metric. Only the country part of
     * the default locale matters, not the language.
     */
    fun getDefaultAreaUnits(): String {
        // Only the US, Liberia, and Myanmar use English units
        val countryCode = Locale.getDefault().country

        return if (countryCode == "US" || countryCode == "LR" || countryCode == "MM") {
            "English"
        } else {
            "Metric"
        }
    }

    /**
     * Used only as the default for the crowdsourced layer setting when nothing is stored.
     */
    private fun isDefaultCrowdsourcedLayersEnabled(): Boolean {
        val countryCode = Locale.getDefault().country
        return countryCode == "US"
    }

    /**
     * Each staleness check subtracts the stored write time from the current time and compares the
     * result with 72 hours, which is 259,200,000 ms. A missing timestamp reads as 0, so data that
     * was never written always counts as too old. A write 80 hours ago gives 288,000,000 ms, which
     * is over the limit.
     */
    fun isFirePerimeterInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastFirePerimeterInfoUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isCrowdsourcedInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastCrowdsourcedInfoUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    /**
     * The timestamp read here is written by both setInciwebIncidentInfo and setWildlandInfo, so it
     * reflects whichever of the two was stored last.
     */
    fun isIncidentInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastInciwebIncidentUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isCanadaActiveFireInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastCanadaActiveFireUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isCalFireIncidentInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastCalFireIncidentUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isConditionWarningAreasInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastConditionsUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isFireWeatherOutlookInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastFireWeatherOutlookUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isDryThunderstormInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastDryThunderstormUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isSmokeInfoTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastSmokeUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    fun isFireCamerasTooOld(context: Context): Boolean {
        val timeSinceLastUpdate = Date().time - getLastFireCameraUpdateTimestamp(context)
        return timeSinceLastUpdate > TimeUnit.HOURS.toMillis(72)
    }

    /**
     * Public, unlike the other timestamp setters, so callers stamp an attempt themselves. The
     * matching success time is stamped only by the hotspot setters.
     */
    fun setUpdateAttemptTimestamp(context: Context) =
        putLong(context, PREFS_LAST_ATTEMPT_TIMESTAMP, Date().time)

    private fun setUpdateSuccessTimestamp(context: Context) =
        putLong(context, PREFS_LAST_SUCCESS_TIMESTAMP, Date().time)

    /**
     * Each private timestamp setter stamps the current wall-clock time and is called only from its
     * feed's set method, after that feed's JSON has been stored.
     */
    private fun setCrowdsourcedInfoUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_CROWDSOURCED_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setFireNifcPerimeterInfoUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_PERIMETER_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setInciwebIncidentUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_INCIWEB_INCIDENT_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setCanadaActiveFiresUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_CANADA_ACTIVE_FIRE_UPDATE_TIMESTAMP, Date().time)

    private fun setCalFireUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_CAL_FIRE_INCIDENT_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setSmokeUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_KML_SMOKE_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setConditionsUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_CONDITIONS_INFO_UPDATE_TIMESTAMP, Date().time)

    private fun setFireWeatherOutlookUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_FIRE_WEATHER_OUTLOOK_UPDATE_TIMESTAMP, Date().time)

    private fun setDryThunderstormUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_DRY_THUNDERSTORM_UPDATE_TIMESTAMP, Date().time)

    private fun setCameraUpdateTimestamp(context: Context) =
        putLong(context, PREFS_LAST_CAMERA_UPDATE_TIMESTAMP, Date().time)

    /**
     * -1 means no attempt has been recorded.
     */
    fun getUpdateAttemptTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_ATTEMPT_TIMESTAMP, -1)

    /**
     * Reads the success time written by setViirsHotspots and setNoaaHotspots; -1 if neither has
     * run yet.
     */
    fun getViirsUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_SUCCESS_TIMESTAMP, -1)

    /**
     * The private timestamp getters default to 0, which the staleness checks always treat as too
     * old.
     */
    private fun getLastFirePerimeterInfoUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_PERIMETER_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastCrowdsourcedInfoUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_CROWDSOURCED_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastInciwebIncidentUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_INCIWEB_INCIDENT_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastCanadaActiveFireUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_CANADA_ACTIVE_FIRE_UPDATE_TIMESTAMP, 0)

    private fun getLastCalFireIncidentUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_CAL_FIRE_INCIDENT_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastConditionsUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_CONDITIONS_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastFireWeatherOutlookUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_FIRE_WEATHER_OUTLOOK_UPDATE_TIMESTAMP, 0)

    private fun getLastDryThunderstormUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_DRY_THUNDERSTORM_UPDATE_TIMESTAMP, 0)

    private fun getLastSmokeUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_KML_SMOKE_INFO_UPDATE_TIMESTAMP, 0)

    private fun getLastFireCameraUpdateTimestamp(context: Context): Long =
        getLong(context, PREFS_LAST_CAMERA_UPDATE_TIMESTAMP, 0)

    /**
     * Stores the whole HotspotInfo as JSON, although getHotspots later returns only its hotspots
     * list.
     */
    private fun setHotspots(context: Context, hotspotInfo: HotspotInfo, key: String) {
        val serializedData = Gson().toJson(hotspotInfo)
        putString(context, key, serializedData)
    }

    private fun getHotspots(context: Context, key: String): List<Hotspot> {
        // Stored hotspots are discarded once the last successful update is more than a week old
        val viirsUpdateTimestamp = getViirsUpdateTimestamp(context)
        val cutoffTime = Date().time - TimeUnit.DAYS.toMillis(7)
        // The range 0 until cutoff excludes the -1 default, so lists stored before any success
        // time exists are still returned. Example: a success time 8 days ago falls below the 7-day
        // cutoff and the list is dropped; at 6 days it is kept.
        if (viirsUpdateTimestamp in 0 until cutoffTime) {
            Log.e("Preferences", "Returning no hotspots because too old")
            // Only the returned value is empty; the stored JSON stays in place and becomes visible
            // again once a newer success time is written.
            return ArrayList()
        }
        val serializedData = getString(context, key, "")
        // Blank data and data Gson cannot parse both give an empty list instead of an exception.
        if (serializedData.isNotBlank()) {
            return try {
                Gson().fromJson(serializedData, HotspotInfo::class.java).hotspots
            } catch (e: JsonSyntaxException) {
                ArrayList()
            }
        }
        return ArrayList()
    }

    fun setViirsHotspots(context: Context, hotspotInfo: HotspotInfo) {
        // Stamps the shared success time as well, which decides whether every hotspot list,
        // including the MODIS and GOES ones, is still returned.
        setHotspots(context, hotspotInfo, PREFS_HOTSPOTS_SUOMI_NPP)
        setUpdateSuccessTimestamp(context)
    }

    fun getViirsHotspots(context: Context): List<Hotspot> =
        getHotspots(context, PREFS_HOTSPOTS_SUOMI_NPP)

    fun setModisHotspots(context: Context, hotspotInfo: HotspotInfo) {
        // Does not stamp the success time, so the age of this list is judged by the last VIIRS or
        // NOAA write.
        setHotspots(context, hotspotInfo, PREFS_HOTSPOTS_TERRA)
    }

    fun getModisHotspots(context: Context): List<Hotspot> =
        getHotspots(context, PREFS_HOTSPOTS_TERRA)

    fun setNoaaHotspots(context: Context, hotspotInfo: HotspotInfo) {
        setHotspots(context, hotspotInfo, PREFS_HOTSPOTS_NOAA)
        setUpdateSuccessTimestamp(context)
    }

    fun getNoaaHotspots(context: Context): List<Hotspot> =
        getHotspots(context, PREFS_HOTSPOTS_NOAA)

    fun setGoesHotspots(context: Context, hotspotInfo: HotspotInfo) {
        // Like setModisHotspots, stores the data without touching any timestamp.
        setHotspots(context, hotspotInfo, PREFS_HOTSPOTS_GOES)
    }

    fun getGoesHotspots(context: Context): List<Hotspot> =
        getHotspots(context, PREFS_HOTSPOTS_GOES)

    /**
     * Each feed is handled the same way: serialize with Gson, store, then stamp that feed's
     * timestamp for its staleness check. The crowdsourced timestamp is also the single value
     * copyValues compares before copying the whole device-protected store.
     */
    fun setCrowdsourcedInfo(context: Context, crowdsourcedInfo: CrowdsourcedInfoRequest.CrowdsourcedInfo) {
        val serializedData = Gson().toJson(crowdsourcedInfo)
        putString(context, PREFS_CROWDSOURCED_INFO, serializedData)
        setCrowdsourcedInfoUpdateTimestamp(context)
    }

    /**
     * Returns null when nothing is stored. Unlike getHotspots, it does not catch parse errors, so
     * a malformed string lets Gson's JsonSyntaxException reach the caller; the other feed getters
     * below behave the same way.
     */
    fun getCrowdsourcedInfo(context: Context): CrowdsourcedInfoRequest.CrowdsourcedInfo? {
        val crowdsourcedInfo = getString(context, PREFS_CROWDSOURCED_INFO, "")
        return if (crowdsourcedInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(crowdsourcedInfo, CrowdsourcedInfoRequest.CrowdsourcedInfo::class.java)
        }
    }

    fun setFirePerimeterInfo(context: Context, fireInfo: FireInfoRequest.FireInfo) {
        val serializedData = Gson().toJson(fireInfo)
        putString(context, PREFS_PERIMETER_INFO, serializedData)
        setFireNifcPerimeterInfoUpdateTimestamp(context)
    }

    /**
     * Returns null when nothing is stored; the matching timestamp is read by
     * isFirePerimeterInfoTooOld, not here, so stale data is still returned.
     */
    fun getFirePerimeterInfo(context: Context): FireInfoRequest.FireInfo? {
        val firePerimeterInfo = getString(context, PREFS_PERIMETER_INFO, "")
        return if (firePerimeterInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(firePerimeterInfo, FireInfoRequest.FireInfo::class.java)
        }
    }

    fun setFireConditionsInfo(context: Context, info: FireWeatherAreasRequest.FireConditionsInfo) {
        val serializedData = Gson().toJson(info)
        putString(context, PREFS_FIRE_CONDITIONS_AREA_INFO, serializedData)
        setConditionsUpdateTimestamp(context)
    }

    /**
     * Feed getters return stored data whatever its age; callers check staleness separately through
     * the isTooOld methods.
     */
    fun getFireConditionsInfo(context: Context): FireWeatherAreasRequest.FireConditionsInfo? {
        val fireConditionsAreaInfo = getString(context, PREFS_FIRE_CONDITIONS_AREA_INFO, "")
        return if (fireConditionsAreaInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(fireConditionsAreaInfo, FireWeatherAreasRequest.FireConditionsInfo::class.java)
        }
    }

    fun setFireWeatherOutlookInfo(context: Context, info: FireWeatherOutlookRequest.FireWeatherOutlookInfo) {
        val serializedData = Gson().toJson(info)
        putString(context, PREFS_FIRE_WEATHER_OUTLOOK_INFO, serializedData)
        setFireWeatherOutlookUpdateTimestamp(context)
    }

    fun getFireWeatherOutlookInfo(context: Context): FireWeatherOutlookRequest.FireWeatherOutlookInfo? {
        val fireWeatherOutlookInfo = getString(context, PREFS_FIRE_WEATHER_OUTLOOK_INFO, "")
        return if (fireWeatherOutlookInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(fireWeatherOutlookInfo, FireWeatherOutlookRequest.FireWeatherOutlookInfo::class.java)
        }
    }

    fun setDryThunderstormInfo(context: Context, info: DryThunderstormRequest.DryThunderstormInfo) {
        val serializedData = Gson().toJson(info)
        putString(context, PREFS_DRY_THUNDERSTORM_INFO, serializedData)
        setDryThunderstormUpdateTimestamp(context)
    }

    fun getDryThunderstormInfo(context: Context): DryThunderstormRequest.DryThunderstormInfo? {
        val dryThunderstormInfo = getString(context, PREFS_DRY_THUNDERSTORM_INFO, "")
        return if (dryThunderstormInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(dryThunderstormInfo, DryThunderstormRequest.DryThunderstormInfo::class.java)
        }
    }

    fun setSmokeInfo(context: Context, smokeInfo: SmokeInfoRequest.SmokeInfo) {
        val serializedData = Gson().toJson(smokeInfo)
        putString(context, PREFS_KML_SMOKE_INFO, serializedData)
        setSmokeUpdateTimestamp(context)
    }

    fun getSmokeInfo(context: Context): SmokeInfoRequest.SmokeInfo? {
        val smokeInfo = getString(context, PREFS_KML_SMOKE_INFO, "")
        return if (smokeInfo.isBlank()) null else {
            Gson().fromJson(smokeInfo, SmokeInfoRequest.SmokeInfo::class.java)
        }
    }

    fun setInciwebIncidentInfo(context: Context, incidentInfo: InciwebInfoRequest.IncidentInfo) {
        val serializedData = Gson().toJson(incidentInfo)
        putString(context, PREFS_INCIWEB_INCIDENT_INFO, serializedData)
        setInciwebIncidentUpdateTimestamp(context)
    }

    fun getInciwebIncidentInfo(context: Context): InciwebInfoRequest.IncidentInfo? {
        val incidentInfo = getString(context, PREFS_INCIWEB_INCIDENT_INFO, "")
        return if (incidentInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(incidentInfo, InciwebInfoRequest.IncidentInfo::class.java)
        }
    }

    /**
     * Stamps the same timestamp as setInciwebIncidentInfo, so isIncidentInfoTooOld is reset by
     * either write.
     */
    fun setWildlandInfo(context: Context, wildlandInfo: WildlandRequest.WildlandInfo) {
        val serializedData = Gson().toJson(wildlandInfo)
        putString(context, PREFS_WILDLAND_INFO, serializedData)
        setInciwebIncidentUpdateTimestamp(context)
    }

    fun getWildlandInfo(context: Context): WildlandRequest.WildlandInfo? {
        val wildlandInfo = getString(context, PREFS_WILDLAND_INFO, "")
        return if (wildlandInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(wildlandInfo, WildlandRequest.WildlandInfo::class.java)
        }
    }

    fun setCanadaActiveFireInfo(
        context: Context,
        incidentInfo: CanadaActiveFiresRequest.CanadaActiveFireInfo
    ) {
        val serializedData = Gson().toJson(incidentInfo)
        putString(context, PREFS_CANADA_FIRE_INFO, serializedData)
        setCanadaActiveFiresUpdateTimestamp(context)
    }

    fun getCanadaActiveFireInfo(context: Context): CanadaActiveFiresRequest.CanadaActiveFireInfo? {
        val canadaFireInfo = getString(context, PREFS_CANADA_FIRE_INFO, "")
        return if (canadaFireInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(canadaFireInfo, CanadaActiveFiresRequest.CanadaActiveFireInfo::class.java)
        }
    }

    fun setCalFireIncidentInfo(context: Context, incidentInfo: CalFireInfoRequest.CalFireInfo) {
        val serializedData = Gson().toJson(incidentInfo)
        putString(context, PREFS_CAL_FIRE_INCIDENT_INFO, serializedData)
        setCalFireUpdateTimestamp(context)
    }

    fun getCalFireIncidentInfo(context: Context): CalFireInfoRequest.CalFireInfo? {
        val calFireIncidentInfo = getString(context, PREFS_CAL_FIRE_INCIDENT_INFO, "")
        return if (calFireIncidentInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(calFireIncidentInfo, CalFireInfoRequest.CalFireInfo::class.java)
        }
    }

    /**
     * The camera timestamp written here is the one isFireCamerasTooOld compares with 72 hours.
     */
    fun setCameraInfo(context: Context, cameras: FireCameraRequest.Cameras) {
        val serializedData = Gson().toJson(cameras)
        putString(context, PREFS_CAMERA_INFO, serializedData)
        setCameraUpdateTimestamp(context)
    }

    fun getCameraInfo(context: Context): FireCameraRequest.Cameras? {
        val cameraInfo = getString(context, PREFS_CAMERA_INFO, "")
        return if (cameraInfo.isBlank()) {
            null
        } else {
            Gson().fromJson(cameraInfo, FireCameraRequest.Cameras::class.java)
        }
    }

    /**
     * Raises the dirty flag in both stores; the next call to getAndResetShouldReloadData returns
     * true once.
     */
    fun invalidateData(context: Context) {
        putBoolean(context, PREFS_IS_DIRTY_FLAG, true)
    }

    /**
     * Read-and-clear: only the first caller after invalidateData gets true, and the flag is
     * written back only when it was set, so calls while it is clear cause no write.
     */
    fun getAndResetShouldReloadData(context: Context): Boolean {
        val shouldReload = getBoolean(context, PREFS_IS_DIRTY_FLAG, false)
        if (shouldReload) {
            putBoolean(context, PREFS_IS_DIRTY_FLAG, false)
        }

        return shouldReload
    }

    fun isTimeForNextBatteryPrompt(context: Context): Boolean {
        val previousTimeMillis =
            getLong(context, PREFS_LAST_BATTERY_PROMPT_TIMESTAMP, PREFS_LAST_BATTERY_PROMPT_TIMESTAMP_DEFAULT)
        // -1 means no prompt has been recorded, so a prompt is due at once.
        if (previousTimeMillis == PREFS_LAST_BATTERY_PROMPT_TIMESTAMP_DEFAULT) {
            return true
        } else {
            // toDays truncates, so a prompt 6 days and 23 hours ago gives 6 and the method returns
            // false; it returns true once 7 full days have passed.
            val daysSinceLastPrompt = TimeUnit.MILLISECONDS.toDays(Date().time - previousTimeMillis).toInt()
            Log.e("Preferences", "$daysSinceLastPrompt days since last prompt to ignore battery optimizations")
            return daysSinceLastPrompt >= 7
        }
    }

    fun resetLastBatteryPrompt(context: Context) {
        // Records the current time as the last prompt, which restarts the 7-day wait checked
        // above.
        putLong(context, PREFS_LAST_BATTERY_PROMPT_TIMESTAMP, Date().time)
    }

    fun recordIncidentNotification(context: Context, incident: CrowdsourcedInfoRequest.CrowdsourcedIncident) {
        // Incidents without both coordinates are not recorded at all.
        if (incident.latitude != null && incident.longitude != null) {
            // This list has already dropped entries older than 180 days, so each recording also
            // prunes the stored list when it is written back.
            val existingNotifications = getRecentIncidentNotifications(context)

            val notification = NotificationLimiter.IncidentNotification(
                Date().time, incident.latitude!!, incident.longitude!!
            )
            // No duplicate check is made, so the same location can be stored more than once with
            // different times.
            existingNotifications += notification

            val notifications = NotificationLimiter.IncidentNotifications(existingNotifications)
            val notificationsString = Gson().toJson(notifications)
            putString(context, PREFS_CROWDSOURCED_INCIDENT_NOTIFICATIONS, notificationsString)
        }
    }

    /**
     * Keeps entries younger than 180 days, which is 15,552,000,000 ms; an entry exactly that old
     * is dropped. Nothing stored gives an empty list. A new mutable list is returned, so
     * recordIncidentNotification can append to it before saving.
     */
    fun getRecentIncidentNotifications(context: Context): MutableList<NotificationLimiter.IncidentNotification> {
        val notifications = getString(context, PREFS_CROWDSOURCED_INCIDENT_NOTIFICATIONS, "")
        return if (notifications.isBlank()) {
            mutableListOf()
        } else {
            val notificationCutoffTime = TimeUnit.DAYS.toMillis(180)
            val recentNotifications =
                Gson().fromJson(notifications, NotificationLimiter.IncidentNotifications::class.java)
            recentNotifications.list.filterTo(mutableListOf()) { existingNotification ->
                Date().time - existingNotification.notificationTime < notificationCutoffTime
            }
        }
    }

    /**
     * Returns 1 when nothing is stored.
     */
    fun getMapType(context: Context): Int =
        getInt(context, R.string.setting_key_map_type, 1)

    fun setMapType(context: Context, mapType: Int) {
        putInt(context, R.string.setting_key_map_type, mapType)
    }

    /**
     * Sets any boolean setting named by a string resource to true through the two-store write;
     * setShouldAlertForCrowdsourcedReports uses it to turn on the crowdsourced layer.
     */
    fun enableBooleanPreference(context: Context, preferenceKeyStringResId: Int) =
        putBoolean(context, preferenceKeyStringResId, true)
}
