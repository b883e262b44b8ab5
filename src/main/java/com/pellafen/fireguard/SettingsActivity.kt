/*
 * Shows the app's settings screen and copies each switch, number picker and list choice into the
 * shared Preferences store as the user changes it. SettingsActivity puts one SettingsFragment into
 * its content view. The fragment inflates the preference XML, attaches listeners and summary
 * providers, and then sets the activity's isFragmentSetUp flag, which unlocks
 * setUpgradeCategoryVisibility. That method also runs from setAdvertisingDisabled, so the upgrade
 * section is applied whichever comes last: fragment setup or the ad and billing state. On Android
 * 13 and later, alerts that need notification permission request it through the activity, and
 * onRequestPermissionsResult sends each request code back to its preference or action.
 */
package com.pellafen.fireguard

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.h6ah4i.android.preference.NumberPickerPreferenceCompat
import com.h6ah4i.android.preference.NumberPickerPreferenceDialogFragmentCompat
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity

/**
 * Extends AdmobAdsActivity, whose ad and billing state (mIsAdvertisingDisabled,
 * mIsBillingAvailable, adRemovalPrice and the consent form) decides whether the upgrade category
 * and ad preferences appear.
 */
class SettingsActivity : AdmobAdsActivity() {

    companion object {
        const val SETTINGS_ACTIVITY_REQUEST_CODE: Int = 3

        const val DEFAULT_UPDATE_FREQUENCY_PER_DAY = 2

        const val DEFAULT_HOTSPOT_DETECTION_THRESHOLD = 1

        val TAG: String = SettingsActivity::class.java.simpleName

        /**
         * The three request codes must differ from each other and from
         * UpdateHelper.NOTIFICATION_PERMISSION_REQUEST_CODE. onRequestPermissionsResult tells
         * requests apart only by code, and on a clash the first matching when branch would handle
         * a result meant for another request.
         */
        private const val DETECTION_NOTIFICATION_PERMISSION_REQUEST_CODE = 1382

        private const val CROWDSOURCED_NOTIFICATION_PERMISSION_REQUEST_CODE = 2382

        private const val TEST_NOTIFICATION_PERMISSION_REQUEST_CODE = 3382

        /**
         * This is the tag string the androidx preference library uses for its own preference
         * dialogs. The lookup in onDisplayPreferenceDialog therefore finds a dialog whether this
         * fragment or the superclass opened it.
         */
        private const val DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG"

        /**
         * Static helper that needs only a Context, so it can run without this activity on screen.
         * It calls enableBooleanPreference for up to six layer keys and may also switch on
         * crowdsourced report alerts. If any monitored area is defined, the early return leaves
         * every setting untouched.
         */
        fun enableUsaSettings(context: Context, isLargeArea: Boolean) {

            // Don't enable USA layers if user has at least one monitored area defined
            if (MonitoredAreas.isAtLeastOneDefined(context)) {
                return
            }
            Log.d(TAG, "Enabling USA-specific layers")

            // When isLargeArea is true, only the fire perimeter key is skipped. The other five
            // keys are enabled either way.
            if (!isLargeArea) {
                Preferences.enableBooleanPreference(
                    context,
                    R.string.setting_key_show_nifc_fire_perimeters
                )
            }
            Preferences.enableBooleanPreference(
                context,
                R.string.setting_key_show_inciweb
            )
            Preferences.enableBooleanPreference(
                context,
                R.string.setting_key_show_smoke
            )
            Preferences.enableBooleanPreference(
                context,
                R.string.setting_key_show_fire_weather_watch_areas
            )
            Preferences.enableBooleanPreference(
                context,
                R.string.setting_key_show_fire_weather_warning_areas
            )
            Preferences.enableBooleanPreference(
                context,
                R.string.setting_key_show_crowdsourced_info
            )

            // Crowdsourced report alerts are switched on only when auto update is already enabled.
            // Otherwise the alert setting keeps whatever value it had.
            if (Preferences.isAutoUpdateEnabled(context)) {
                Preferences.setShouldAlertForCrowdsourcedReports(context, true)
            }
        }
    }

    /**
     * Instance state, so a recreated activity starts at false until its new fragment finishes
     * onCreatePreferences. While it is false, setUpgradeCategoryVisibility returns at once. This
     * keeps an early setAdvertisingDisabled call from acting on a fragment whose preferences and
     * listeners are not yet in place.
     */
    private var isFragmentSetUp = false

    /**
     * A nested, non-inner class, so it holds no reference to the activity and reaches it through
     * casts of activity. Those casts assume the fragment is only ever hosted by SettingsActivity.
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Each block looks up a preference by its key string resource and attaches handlers only
         * if the preference exists, so an entry missing from the XML is skipped without error.
         * Every change listener returns true, which lets the library also save the new value under
         * the preference's own key.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.preferences)

            val autoUpdatePreference = findPreference<Preference>(
                getString(R.string.setting_key_auto_update)
            )
            if (autoUpdatePreference != null) {
                // Turning auto update on also shows the UpdateHelper prompt. Turning it off only
                // stores false.
                autoUpdatePreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setAutoUpdateEnabled(requireContext(), newValue as Boolean)
                        if (newValue) {
                            UpdateHelper.promptUserWhenEnablingAutoUpdate(requireContext())
                        }
                        true
                    }
            }
            val updateFrequencyPreference = findPreference<Preference>(
                getString(R.string.setting_key_update_frequency)
            )
            if (updateFrequencyPreference != null) {
                // The SummaryProvider type argument requires this XML entry to be a
                // NumberPickerPreferenceCompat. The picker's value is used twice: once to choose
                // the plural form and once as the number to insert. In English, a value of 1
                // selects the "one" form and 3 selects "other", with 3 substituted.
                updateFrequencyPreference.summaryProvider =
                    Preference.SummaryProvider<NumberPickerPreferenceCompat> { preference ->
                        resources.getQuantityString(
                            R.plurals.setting_update_frequency_subheader,
                            preference.value,
                            preference.value
                        )
                    }
            }

            if (updateFrequencyPreference != null) {
                // The number picker delivers its new value as an Int, which is passed straight to
                // setUpdateFrequency.
                updateFrequencyPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setUpdateFrequency(requireContext(), newValue as Int)
                        true
                    }
            }
            val updateConsistencyPreference = findPreference<Preference>(
                getString(R.string.setting_key_update_consistency)
            )
            if (updateConsistencyPreference != null) {
                // This preference stores nothing itself. A click only opens UpdateHelper's
                // chooser, and returning true marks the click as handled.
                updateConsistencyPreference.setOnPreferenceClickListener {
                    UpdateHelper.promptUserWhenChoosing(requireActivity())
                    true
                }
            }

            val wifiOnlyPreference = findPreference<Preference>(
                getString(R.string.setting_key_update_on_wifi_only)
            )
            if (wifiOnlyPreference != null) {
                wifiOnlyPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setIsWifiRequiredForUpdate(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val chargingPreference = findPreference<Preference>(
                getString(R.string.setting_key_update_requires_charging)
            )
            if (chargingPreference != null) {
                chargingPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setIsChargingRequiredForUpdate(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val detectionAlertsPreference = findPreference<Preference>(
                getString(R.string.setting_key_detection_alerts)
            )
            // On API 33 and later, turning alerts on without notification permission starts a
            // permission request and returns true before setShouldAlertForHotspots runs. The
            // switch flips on, but the alert flag is written later by onRequestPermissionsResult:
            // true if the permission is granted, false if not. Turning the switch off, or any
            // change below API 33, writes the flag directly.
            if (detectionAlertsPreference != null) {
                detectionAlertsPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && newValue == true) {
                            if (!NotificationPoster.isNotificationPermissionGranted(requireContext())) {
                                NotificationPoster.requestNotificationPermission(
                                    requireActivity(), DETECTION_NOTIFICATION_PERMISSION_REQUEST_CODE
                                )
                                return@OnPreferenceChangeListener true
                            }
                        }
                        Preferences.setShouldAlertForHotspots(requireContext(), newValue as Boolean)
                        true
                    }
            }

            // This threshold is an Int read from a NumberPickerPreferenceCompat, like the update
            // frequency above. Its summary uses the threshold plural resource with the same
            // value-twice pattern.
            val detectionThresholdPreference = findPreference<Preference>(
                getString(R.string.setting_key_detection_threshold)
            )
            if (detectionThresholdPreference != null) {
                detectionThresholdPreference.summaryProvider =
                    Preference.SummaryProvider<NumberPickerPreferenceCompat> { preference ->
                        resources.getQuantityString(
                            R.plurals.setting_detection_threshold_subheader,
                            preference.value,
                            preference.value
                        )
                    }
            }

            if (detectionThresholdPreference != null) {
                detectionThresholdPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setHotspotAlertThreshold(requireContext(), newValue as Int)
                        true
                    }
            }

            val reportAlertsPreference = findPreference<Preference>(
                getString(R.string.setting_key_report_alerts)
            )
            if (reportAlertsPreference != null) {
                // Same permission flow as detection alerts, using the crowdsourced request code.
                // When permission is missing, the crowdsourced alert flag is set only after the
                // user answers the permission request.
                reportAlertsPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && newValue == true) {
                            if (!NotificationPoster.isNotificationPermissionGranted(requireContext())) {
                                NotificationPoster.requestNotificationPermission(
                                    requireActivity(), CROWDSOURCED_NOTIFICATION_PERMISSION_REQUEST_CODE
                                )
                                return@OnPreferenceChangeListener true
                            }
                        }
                        Preferences.setShouldAlertForCrowdsourcedReports(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val testNotificationPreference = findPreference<Preference>(
                getString(R.string.button_preference_send_test_notification)
            )
            if (testNotificationPreference != null) {
                // Without permission on API 33 and later, the click only requests it. The test
                // notification is then sent from onRequestPermissionsResult, and only if the
                // permission is granted. Otherwise it is sent immediately.
                testNotificationPreference.setOnPreferenceClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!NotificationPoster.isNotificationPermissionGranted(requireContext())) {
                            NotificationPoster.requestNotificationPermission(
                                requireActivity(), TEST_NOTIFICATION_PERMISSION_REQUEST_CODE
                            )
                            return@setOnPreferenceClickListener true
                        }
                    }
                    NotificationPoster.sendTestNotification(requireContext())
                    true
                }
            }

            val modisPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_modis_hotspots)
            )
            if (modisPreference != null) {
                // Each data-layer switch stores its flag. Turning a layer on also calls
                // Preferences.invalidateData, while turning it off only stores the flag. The same
                // pattern repeats for the data layers below.
                modisPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowModisHotspots(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val noaaPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_noaa_hotspots)
            )
            if (noaaPreference != null) {
                noaaPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowNoaaHotspots(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val goesPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_goes_noaa_hotspots)
            )
            if (goesPreference != null) {
                goesPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowGoesHotspots(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val nifcPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_nifc_fire_perimeters)
            )
            if (nifcPreference != null) {
                nifcPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowFirePerimetersLayer(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val crowdsourcedPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_crowdsourced_info)
            )
            if (crowdsourcedPreference != null) {
                // Its default depends on the country, so the XML has none: the switch shows the value in effect.
                (crowdsourcedPreference as SwitchPreferenceCompat).isChecked =
                    Preferences.shouldShowCrowdsourcedInfoLayer(requireContext())
                // Turning the crowdsourced layer off also turns crowdsourced report alerts off if
                // they were on, so alerts never stay enabled through this switch while the layer
                // is hidden. Turning the layer back on does not restore the alerts; it only stores
                // the flag and calls invalidateData.
                crowdsourcedPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowCrowdsourcedInfoLayer(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == false) {
                            if (Preferences.shouldAlertForCrowdsourcedReports(requireContext())) {
                                Preferences.setShouldAlertForCrowdsourcedReports(
                                    requireContext(),
                                    false
                                )
                            }
                        }
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val inciwebPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_inciweb)
            )
            if (inciwebPreference != null) {
                inciwebPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowInciwebIncidents(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val wildlandPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_wildland)
            )
            if (wildlandPreference != null) {
                wildlandPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowWildland(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val canadaPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_canada_fires)
            )
            if (canadaPreference != null) {
                canadaPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowCanadaActiveFires(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val calFirePreference = findPreference<Preference>(
                getString(R.string.setting_key_show_cal_fire)
            )
            if (calFirePreference != null) {
                calFirePreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowCalFireIncidents(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val smokePreference = findPreference<Preference>(
                getString(R.string.setting_key_show_smoke)
            )
            if (smokePreference != null) {
                smokePreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowSmokeInfoLayer(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val trafficPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_traffic)
            )
            if (trafficPreference != null) {
                // Unlike the data layers, traffic, satellite tracks and heat map only store their
                // flag and never call invalidateData.
                trafficPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowTraffic(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val fireWeatherWatchPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_fire_weather_watch_areas)
            )
            if (fireWeatherWatchPreference != null) {
                fireWeatherWatchPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowFireWeatherWatchAreas(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val fireWeatherWarningPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_fire_weather_warning_areas)
            )
            if (fireWeatherWarningPreference != null) {
                fireWeatherWarningPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowFireWeatherWarningAreas(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val fireWeatherOutlookPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_fire_weather_outlook_areas)
            )
            if (fireWeatherOutlookPreference != null) {
                fireWeatherOutlookPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowFireWeatherOutlookAreas(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val dryThunderstormPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_dry_thunderstorm_areas)
            )
            if (dryThunderstormPreference != null) {
                dryThunderstormPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowDryThunderstormAreas(
                            requireContext(),
                            newValue as Boolean
                        )
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val fireCamerasPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_fire_cameras)
            )
            if (fireCamerasPreference != null) {
                fireCamerasPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowFireCameras(requireContext(), newValue as Boolean)
                        if (newValue == true) {
                            Preferences.invalidateData(requireContext())
                        }
                        true
                    }
            }

            val satellitePreference = findPreference<Preference>(
                getString(R.string.setting_key_show_satellite_tracks)
            )
            if (satellitePreference != null) {
                satellitePreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowSatellites(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val heatMapPreference = findPreference<Preference>(
                getString(R.string.setting_key_show_heat_map)
            )
            if (heatMapPreference != null) {
                heatMapPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setShouldShowHeatMap(requireContext(), newValue as Boolean)
                        true
                    }
            }

            val markerStylePreference = findPreference<Preference>(
                getString(R.string.setting_key_hotspot_marker_style)
            )
            if (markerStylePreference != null) {
                // A ListPreference hands over its selected entry value as a String, which
                // setHotspotMarkerType stores unchanged.
                markerStylePreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setHotspotMarkerType(requireContext(), newValue as String)
                        true
                    }
            }
            if (markerStylePreference != null) {
                // The when branches compare against string resources by equality. Only the
                // alternate value gets its own subheader. Any other value, including null before a
                // choice exists, falls back to the default subheader.
                markerStylePreference.summaryProvider =
                    Preference.SummaryProvider<ListPreference> { preference ->
                        val subheader = getString(R.string.settings_hotspot_marker_type_subheader_default)
                        when (preference.value) {
                            getString(R.string.setting_hotspot_marker_type_default) -> subheader

                            getString(R.string.setting_hotspot_marker_type_alternate) -> {
                                getString(R.string.settings_hotspot_marker_type_subheader_alternate)
                            }

                            else -> subheader
                        }
                    }
            }
            val mapColorsPreference = findPreference<Preference>(
                getString(R.string.setting_key_map_colors)
            )
            if (mapColorsPreference != null) {
                mapColorsPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setMapColors(requireContext(), newValue as String)
                        true
                    }
            }
            if (mapColorsPreference != null) {
                // The branches compare against the literals "Light", "Dark" and "System", so these
                // must match the entry values in the XML list. Any other value, including null,
                // shows an empty summary.
                mapColorsPreference.summaryProvider =
                    Preference.SummaryProvider<ListPreference> { preference ->
                        val subheaderLight = resources.getString(R.string.settings_map_colors_subheader_light)
                        when (preference.value) {
                            "Light" -> subheaderLight
                            "Dark" -> resources.getString(R.string.settings_map_colors_subheader_dark)
                            "System" -> {
                                resources.getString(R.string.settings_map_colors_subheader_system)
                            }

                            else -> ""
                        }
                    }
            }
            val unitsPreference = findPreference<Preference>(
                getString(R.string.setting_key_units)
            )
            // The units default is computed at run time by Preferences.getDefaultAreaUnits rather
            // than fixed in the XML.
            if (unitsPreference != null) {
                unitsPreference.setDefaultValue(Preferences.getDefaultAreaUnits())
                // Attached already, the list takes no default now: it is given the units in effect.
                (unitsPreference as ListPreference).value = Preferences.getMeasurementUnits(requireContext())
            }
            if (unitsPreference != null) {
                unitsPreference.onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        Preferences.setMeasurementUnits(requireContext(), newValue as String)
                        true
                    }
            }
            if (unitsPreference != null) {
                // As with map colors, the literals "Metric", "English" and "Both" must match the
                // XML entry values. An unmatched value shows an empty summary.
                unitsPreference.summaryProvider =
                    Preference.SummaryProvider<ListPreference> { preference ->
                        when (preference.value) {
                            "Metric" -> getString(R.string.settings_units_subheader_metric)
                            "English" -> getString(R.string.settings_units_subheader_english)
                            "Both" -> getString(R.string.settings_units_subheader_both)
                            else -> ""
                        }
                    }
            }
            (activity as SettingsActivity).isFragmentSetUp = true
            // isFragmentSetUp was set just before this call, so this first pass gets through the
            // gate. Any setAdvertisingDisabled call that arrived earlier returned early, and this
            // call applies its state now.
            setUpgradeCategoryVisibility()
        }

        /**
         * Sets the visibility of the upgrade category and its child preferences.
         */
        fun setUpgradeCategoryVisibility() {
            // A typed local that shadows the fragment's activity property. Every later step uses
            // it for the ad, billing and dialog calls.
            val activity: SettingsActivity = activity as SettingsActivity

            // Do not proceed until prerequisites have completed
            if (!activity.isFragmentSetUp) {
                return
            }

            // Continues only when advertising is known to be enabled and billing is not known to
            // be unavailable. mIsAdvertisingDisabled must be exactly false, so null returns.
            // mIsBillingAvailable returns only on false, so null continues. For example, null for
            // ads stops here, while false for ads with null for billing goes on.
            if (AdsActivity.mIsAdvertisingDisabled != false || AdsActivity.mIsBillingAvailable == false) {
                return
            }
            // Runs on every pass that gets this far, before the category is shown.
            // showUpgradeBenefitsDialog later reads AdsActivity.adRemovalPrice for the dialog.
            activity.retrieveAdRemovalPrice()

            // If the screen or category is not found, nothing is made visible, but the
            // ad-preferences and upgrade listeners below are still attached. This method only ever
            // sets isVisible to true, so once the category is shown it stays shown for the life of
            // the fragment.
            val preferenceScreen =
                findPreference<PreferenceScreen>(getString(R.string.preference_screen))
            val upgradeCategory = preferenceScreen?.findPreference<Preference>(
                getString(R.string.preference_category_upgrade_key)
            )
            if (upgradeCategory != null) {
                upgradeCategory.isVisible = true
            }

            // The ad preferences entry appears, and opens the consent form on click, only while
            // the activity reports that a consent form is available. Otherwise it keeps the
            // visibility set in the XML.
            if (activity.isConsentFormAvailable) {
                val adPreferences = findPreference<Preference>(
                    getString(R.string.setting_key_ad_preferences)
                )
                if (adPreferences != null) {
                    adPreferences.isVisible = true
                }
                if (adPreferences != null) {
                    adPreferences.setOnPreferenceClickListener {
                        activity.showConsentForm()
                        true
                    }
                }
            }

            // The upgrade click goes through the activity, so the benefits dialog is attached to
            // the activity's fragment manager rather than to this fragment's.
            val upgradePreference = findPreference<Preference>(
                getString(R.string.setting_key_upgrade)
            )
            if (upgradePreference != null) {
                upgradePreference.setOnPreferenceClickListener {
                    activity.showUpgradeBenefitsDialog()
                    true
                }
            }
        }

        @SuppressLint("RestrictedApi")
        override fun onDisplayPreferenceDialog(preference: Preference) {

            // Prevent adding another fragment on top of existing one
            if (parentFragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return
            }
            val dialogFragment: DialogFragment? =
                if (preference is NumberPickerPreferenceCompat) {
                    NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.getKey())
                } else {
                    null
                }
            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0)
                dialogFragment.show(parentFragmentManager, DIALOG_FRAGMENT_TAG)
            } else {
                super.onDisplayPreferenceDialog(preference)
            }
        }
    }

    /**
     * replace runs on every create, including recreation. Any restored fragment is swapped for a
     * fresh SettingsFragment, which runs onCreatePreferences again and sets the new activity's
     * isFragmentSetUp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()
    }

    /**
     * If up arrow is pressed, it should behave the same as back button being pressed.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Returning true tells the framework the up navigation was handled, after onBackPressed
        // has closed the screen the same way Back does.
        onBackPressed()
        return true
    }

    /**
     * After the superclass updates the ad state, the fragment is asked to re-apply upgrade
     * visibility. commit in onCreate is asynchronous, so the fragment may not be attached yet. In
     * that case the lookup gives null and nothing happens, and onCreatePreferences applies the
     * state later.
     */
    override fun setAdvertisingDisabled(disabled: Boolean) {
        super.setAdvertisingDisabled(disabled)

        val settingsFragment =
            supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment?
        settingsFragment?.setUpgradeCategoryVisibility()
    }

    /**
     * show only schedules a fragment transaction. The price assigned on the following line is
     * therefore already set on the fragment before its lifecycle starts.
     */
    fun showUpgradeBenefitsDialog() {
        val dialogFragment = UpgradeBenefitsDialogFragment.newInstance()
        dialogFragment.show(supportFragmentManager, null)
        dialogFragment.price = AdsActivity.adRemovalPrice
    }

    /**
     * The fragment's permission requests go through requireActivity(), so their results arrive
     * here in the activity. An empty results array means the request was interrupted, and every
     * branch then does nothing. Only results[0] is read.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)

        when (requestCode) {
            // This code only logs a grant and changes no setting. A denial is ignored.
            UpdateHelper.NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Notification permission is granted.")
                }
            }
            // Writes the detection alert flag from the answer: a grant stores true and a denial
            // stores false. This completes the request started in the detection alerts listener.
            DETECTION_NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (results.isNotEmpty()) {
                    Preferences.setShouldAlertForHotspots(
                        this,
                        results[0] == PackageManager.PERMISSION_GRANTED
                    )
                }
            }
            // Works like the detection branch, but for the crowdsourced report alert flag that the
            // report alerts listener left unset while the permission was pending.
            CROWDSOURCED_NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (results.isNotEmpty()) {
                    Preferences.setShouldAlertForCrowdsourcedReports(
                        this,
                        results[0] == PackageManager.PERMISSION_GRANTED
                    )
                }
            }
            // Sends the test notification that was held back in the click listener, but only after
            // a grant. A denial sends nothing and changes no setting.
            TEST_NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (results.isNotEmpty()) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        NotificationPoster.sendTestNotification(this)
                    }
                }
            }
        }
    }
}
