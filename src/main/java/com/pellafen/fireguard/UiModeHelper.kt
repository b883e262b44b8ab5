package com.pellafen.fireguard

import android.content.Context
import android.content.res.Configuration

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MapStyleOptions

/**
 * Contains methods for setting DayNight mode for various components.
 */
object UiModeHelper {

    private const val MAP_STYLE_LIGHT = "Light"
    private const val MAP_STYLE_DARK = "Dark"
    private const val MAP_STYLE_SYSTEM = "System"

    /**
     * Sets the map to dark mode if specified in the preferences, or if the OS-level day night
     * mode is currently set to night and the map style setting is set to "System".
     */
    fun setMapStyle(context: Context, map: GoogleMap) {
        // An explicit Dark setting applies the dark style whatever the system mode.
        if (Preferences.getMapColors(context) == MAP_STYLE_DARK) {
            map.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(context, R.raw.dark_map_style))
        } else if (Preferences.getMapColors(context) == MAP_STYLE_SYSTEM &&
            context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            // With System selected, the dark style is applied only when the night bits of uiMode
            // say night. Light, or System during the day, leaves the map style unchanged rather
            // than resetting it.
            map.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(context, R.raw.dark_map_style))
        }
    }
}
