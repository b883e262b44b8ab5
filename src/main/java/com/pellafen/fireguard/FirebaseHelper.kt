/*
 * Returns string settings by key through one shared object. For users who are not locked, each
 * lookup goes through getConfig, which installs the bundled defaults once, starts a fetch that
 * activates on success, and then reads the active value. Because the fetch finishes
 * asynchronously, newly fetched values are seen only by later lookups. For locked users the
 * bundled XML is parsed once by hand into a cached map, and unknown keys yield an empty string.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.TimeUnit

/**
 * Reads URLs and other settings from Firebase Remote Config, falling back to the bundled
 * defaults in R.xml.config_defaults when the user is locked.
 */
object FirebaseHelper {
    private const val REMOTE_CONFIG_VIIRS_USA_ID = "hotspotsViirsUsa"
    private const val REMOTE_CONFIG_VIIRS_GLOBAL_ID = "hotspotsViirsGlobal"
    private const val REMOTE_CONFIG_MODIS_USA_ID = "hotspotsModisUsa"
    private const val REMOTE_CONFIG_MODIS_GLOBAL_ID = "hotspotsModisGlobal"
    private const val REMOTE_CONFIG_NOAA_USA_ID = "hotspotsNoaaUsa"
    private const val REMOTE_CONFIG_NOAA_GLOBAL_ID = "hotspotsNoaaGlobal"
    private const val REMOTE_CONFIG_GOES_GLOBAL_ID = "hotspotsGoesGlobal"
    private const val REMOTE_CONFIG_CROWDSOURCED_INFO_URL_ID = "crowdsourcedInfoUrl"
    private const val REMOTE_CONFIG_INCIWEB_INFO_URL_ID = "inciwebRssFeedUrl"
    private const val REMOTE_CONFIG_WILDLAND_URL_ID = "wildlandUrl"
    private const val REMOTE_CONFIG_CANADA_ACTIVE_FIRE_URL_ID = "canadaActiveFireUrl"
    private const val REMOTE_CONFIG_CAL_FIRE_INFO_URL_ID = "calFireInfoUrl"
    private const val REMOTE_CONFIG_SMOKE_INFO_URL_ID = "smokeInfoUrl"
    private const val REMOTE_CONFIG_SMOKE_INFO_TEXT_URL_ID = "smokeInfoTextUrl"
    private const val REMOTE_CONFIG_FIRE_CAMERA_URL_ID = "fireCameraUrl"
    private const val REMOTE_CONFIG_WEATHER_ALERT_URL_ID = "weatherAlertUrl"
    private const val REMOTE_CONFIG_WEATHER_OUTLOOK_WEBSITE_URL_ID = "fireWeatherOutlookWebsiteUrl"
    private const val REMOTE_CONFIG_LAST_TLE_UPDATE_TIMESTAMP_ID = "tleUpdateDate"
    private const val REMOTE_CONFIG_TLE_ID = "tle"

    /**
     * Set after the first setDefaultsAsync call so later getConfig calls do not install the
     * defaults again; it lasts for the process lifetime only.
     */
    private var isInitialized = false

    // Initializes Remote Config and starts a fetch ahead of the first lookup
    fun prefetch(context: Context) {
        getConfig(context)
    }

    // Returns a FirebaseRemoteConfig client object.
    private fun getConfig(context: Context): FirebaseRemoteConfig {
        FirebaseApp.initializeApp(context)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        if (!isInitialized) {
            // These are the same resource that readConfigFromXml parses, so locked and unlocked
            // users start from the same values until a fetch is activated.
            remoteConfig.setDefaultsAsync(R.xml.config_defaults)
            isInitialized = true
        }
        // Every lookup starts a fetch. With a six-hour minimum interval, Remote Config reuses its
        // stored fetch result when the last fetch is newer than that. The completion runs later,
        // so the getString in this same call still reads the values that were active before.
        remoteConfig.fetch(TimeUnit.HOURS.toSeconds(6)).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Only a successful fetch is activated; after a failure, the earlier active values
                // or the defaults stay in effect.
                remoteConfig.activate()
            }
        }
        return remoteConfig
    }

    fun getString(context: Context, key: String): String {
        // Locked users only get the bundled default values
        return if (!Preferences.isUserLocked(context)) {
            getConfig(context).getString(key)
        } else {
            // The XML is parsed only on the first locked lookup; later lookups reuse the cached
            // map.
            if (defaultConfig == null) {
                readConfigFromXml(context)
            }
            defaultConfig?.get(key) ?: ""
        }
    }

    /**
     * Null until the first locked lookup, then holds the key-to-value map parsed from the bundled
     * XML.
     */
    private var defaultConfig: Map<String, String>? = null

    /**
     * Walks the XML with a pull parser. It collects the text of each key element and each value
     * element into two lists in document order, then pairs them by position.
     */
    private fun readConfigFromXml(context: Context) {
        val xmlResourceParser = context.resources.getXml(R.xml.config_defaults)
        // Moves the parser off START_DOCUMENT onto the first real event before the loop reads
        // eventType.
        xmlResourceParser.next()
        var eventType = xmlResourceParser.eventType
        val keys = ArrayList<String>()
        val values = ArrayList<String>()

        var isKey = false
        var isValue = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val tagName = xmlResourceParser.name
                    if (tagName == "key") {
                        isKey = true
                        isValue = false
                    } else if (tagName == "value") {
                        isKey = false
                        isValue = true
                    } else {
                        // Any other start tag clears both flags, so text under wrapper elements is
                        // not collected as a key or a value.
                        isKey = false
                        isValue = false
                    }
                }
                XmlPullParser.TEXT -> {
                    if (isKey) {
                        keys.add(xmlResourceParser.text)
                    } else if (isValue) {
                        values.add(xmlResourceParser.text)
                    }
                }
            }
            eventType = xmlResourceParser.next()
        }
        xmlResourceParser.close()
        // zip pairs the nth key with the nth value and stops at the shorter list. When a key
        // repeats, toMap keeps the last value: keys [a, b, a] with values [1, 2, 3] give {a=3,
        // b=2}.
        defaultConfig = keys.zip(values).toMap()
        defaultConfig?.forEach {
            Log.e("FirebaseHelper", "config key=${it.key}, value=${it.value}")
        }
    }

    /**
     * Each getter below only forwards its fixed key to getString, so the locked or remote lookup
     * path applies to all of them alike.
     */
    fun getViirsUsaUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_VIIRS_USA_ID)
    }

    fun getViirsGlobalUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_VIIRS_GLOBAL_ID)
    }

    fun getModisUsaUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_MODIS_USA_ID)
    }

    fun getModisGlobalUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_MODIS_GLOBAL_ID)
    }

    fun getNoaaUsaUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_NOAA_USA_ID)
    }

    fun getNoaaGlobalUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_NOAA_GLOBAL_ID)
    }

    fun getGoesUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_GOES_GLOBAL_ID)
    }

    fun getCrowdSourcedInfoUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_CROWDSOURCED_INFO_URL_ID)
    }

    fun getInciwebInfoUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_INCIWEB_INFO_URL_ID)
    }

    fun getWildlandUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_WILDLAND_URL_ID)
    }

    fun getCanadaActiveFireUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_CANADA_ACTIVE_FIRE_URL_ID)
    }

    fun getCalFireInfoUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_CAL_FIRE_INFO_URL_ID)
    }

    fun getSmokeInfoUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_SMOKE_INFO_URL_ID)
    }

    fun getSmokeInfoTextUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_SMOKE_INFO_TEXT_URL_ID)
    }

    fun getFireCameraUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_FIRE_CAMERA_URL_ID)
    }

    fun getNwsWeatherAlertUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_WEATHER_ALERT_URL_ID)
    }

    fun getFireWeatherOutlookWebsiteUrl(context: Context): String {
        return getString(context, REMOTE_CONFIG_WEATHER_OUTLOOK_WEBSITE_URL_ID)
    }

    fun getLastTleUpdateDate(context: Context): String {
        return getString(context, REMOTE_CONFIG_LAST_TLE_UPDATE_TIMESTAMP_ID)
    }

    fun getTle(context: Context): String {
        return getString(context, REMOTE_CONFIG_TLE_ID)
    }
}
