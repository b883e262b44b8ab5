/*
 * Robolectric tests of the settings screen: they open SettingsActivity, reach its
 * SettingsFragment, and check what the preferences show and what clicking them stores through
 * Preferences. start() runs the activity through setup and then the main looper's queued tasks, so
 * posted work has run before a test looks. fragment() expects the fragment in
 * android.R.id.content, and its cast fails the test at once otherwise. texts and find walk a view
 * tree depth first, in child order.
 */
package com.pellafen.fireguard

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.h6ah4i.android.preference.NumberPickerPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun fragment(activity: SettingsActivity) = activity.supportFragmentManager
        .findFragmentById(android.R.id.content) as SettingsActivity.SettingsFragment

    /**
     * A TextView subclass such as a Button or a Switch counts too; views of other kinds add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the view itself when it matches, so a match inside a matching ViewGroup is never
     * reached; otherwise it returns the first match below, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun screenOpensAndShowsEveryPreferenceTheCodeFinds() {
        val activity = start()
        val fragment = fragment(activity)
        val keys = listOf(
            R.string.setting_key_auto_update, R.string.setting_key_update_frequency,
            R.string.setting_key_update_consistency, R.string.setting_key_update_on_wifi_only,
            R.string.setting_key_update_requires_charging, R.string.setting_key_detection_alerts,
            R.string.setting_key_detection_threshold, R.string.setting_key_report_alerts,
            R.string.button_preference_send_test_notification, R.string.setting_key_show_modis_hotspots,
            R.string.setting_key_show_noaa_hotspots, R.string.setting_key_show_goes_noaa_hotspots,
            R.string.setting_key_show_nifc_fire_perimeters, R.string.setting_key_show_crowdsourced_info,
            R.string.setting_key_show_inciweb, R.string.setting_key_show_wildland,
            R.string.setting_key_show_canada_fires, R.string.setting_key_show_cal_fire,
            R.string.setting_key_show_smoke, R.string.setting_key_show_traffic,
            R.string.setting_key_show_fire_weather_watch_areas, R.string.setting_key_show_fire_weather_warning_areas,
            R.string.setting_key_show_fire_weather_outlook_areas, R.string.setting_key_show_dry_thunderstorm_areas,
            R.string.setting_key_show_fire_cameras, R.string.setting_key_show_satellite_tracks,
            R.string.setting_key_show_heat_map, R.string.setting_key_hotspot_marker_style,
            R.string.setting_key_map_colors, R.string.setting_key_units,
            R.string.preference_category_upgrade_key, R.string.setting_key_upgrade, R.string.setting_key_ad_preferences
        )
        // The key string is the assertion message, so a failure names the missing preference.
        for (key in keys) assertNotNull(context.getString(key), fragment.findPreference(context.getString(key)))

        val shown = texts(fragment.listView)
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.setting_title_auto_update)))
        // The frequency summary with nothing stored; the picker test below checks the same wording
        // for 6.
        assertTrue(shown.toString(), shown.contains("Updates 2 times a day"))
        // With nothing stored, the country's defaults (en-US here) are shown.
        assertEquals(context.getString(R.string.settings_units_subheader_english),
            fragment.findPreference<Preference>(context.getString(R.string.setting_key_units))!!.summary)
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>(context.getString(R.string.setting_key_show_crowdsourced_info))!!.isChecked)
    }

    @Test
    fun switchingALayerOnStoresItAndMarksDataForReload() {
        val smoke = fragment(start()).findPreference<SwitchPreferenceCompat>(context.getString(R.string.setting_key_show_smoke))!!
        // Reading the reload flag resets it, so this clears anything set while the screen opened,
        // and the assert after the click sees only the click.
        Preferences.getAndResetShouldReloadData(context)

        smoke.performClick()
        assertTrue(smoke.isChecked)
        assertTrue(Preferences.shouldShowSmokeInfoLayer(context))
        assertTrue(Preferences.getAndResetShouldReloadData(context))

        smoke.performClick()
        assertFalse(Preferences.shouldShowSmokeInfoLayer(context))
        // Switching the layer off stores false and does not raise the reload flag, which the read
        // above had already cleared.
        assertFalse(Preferences.getAndResetShouldReloadData(context))
    }

    @Test
    fun updateFrequencyPickedInThePickerIsStoredAndShown() {
        val activity = start()
        val frequency = fragment(activity)
            .findPreference<NumberPickerPreferenceCompat>(context.getString(R.string.setting_key_update_frequency))!!

        frequency.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click shows the picker as a DialogFragment under the tag the preference library
        // gives its dialogs, once the looper has run.
        val dialog = (activity.supportFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
        val picker = find(dialog.window!!.decorView, NumberPicker::class.java)!!
        // A minimum of 1 keeps that division away from zero.
        assertEquals(1, picker.minValue) // JobCreator divides a day by this
        picker.value = 6
        // Setting picker.value only moves the picker; the value is stored once the positive button
        // is clicked, which the two asserts below check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(6, Preferences.getUpdateFrequency(context))
        assertEquals("Updates 6 times a day", frequency.summary)
    }

    @Test
    fun switchingAlertsOffStoresOffWithoutAskingForPermission() {
        // commit() writes at once, so both switches find true under their keys in the default
        // shared preferences when the screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.setting_key_detection_alerts), true)
            .putBoolean(context.getString(R.string.setting_key_report_alerts), true).commit()
        Preferences.setShouldAlertForHotspots(context, true)
        Preferences.setShouldAlertForCrowdsourcedReports(context, true)
        val activity = start()
        val fragment = fragment(activity)

        for (key in listOf(R.string.setting_key_detection_alerts, R.string.setting_key_report_alerts)) {
            val switch = fragment.findPreference<SwitchPreferenceCompat>(context.getString(key))!!
            assertTrue(switch.isChecked)
            switch.performClick()
            assertFalse(switch.isChecked)
        }
        assertFalse(Preferences.shouldAlertForHotspots(context))
        assertFalse(Preferences.shouldAlertForCrowdsourcedReports(context))
        // Robolectric records the last permission the activity requested; null means switching off
        // asked for none.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
