/*
 * Shows a dialog with details of one dry thunderstorm area: its issue and expiration times, a web
 * link, and a title chosen from the area's dn. The area is passed as a Serializable in the
 * fragment arguments. newInstance puts it there and onCreate reads it back. The fragment lifecycle
 * runs onCreate before onCreateDialog builds the view.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DryThunderstormAreaDetailDialog : DialogFragment() {
    /**
     * Set in onCreate, and any read before that throws because the property is lateinit.
     */
    private lateinit var area: DryThunderstormRequest.DryThunderstormArea

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragment arguments survive re-creation of the fragment, so the area is read again here
        // each time the fragment is created.
        area = arguments?.getSerializable(AREA_TAG) as DryThunderstormRequest.DryThunderstormArea
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val rootView = inflater.inflate(
            R.layout.dialog_fire_weather_outlook_area_info,
            null
        )

        // Parse dates in UTC
        val inputDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
        // Without the UTC zone, the 12-digit stamps would be read as device-local time and shifted
        // by the local offset.
        inputDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Output uses the device locale and time zone, with a medium date and a short time.
        val outputDateFormat = DateFormat
            .getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                Locale.getDefault()
            )

        // Set times
        if (!area.valid.isBlank()) {
            // A blank valid stamp skips this block, so the issue-time rows are made visible only
            // when a stamp is present and parses to a date.
            val issueTime = inputDateFormat.parse(area.valid)
            if (issueTime != null) {
                rootView.findViewById<TextView>(R.id.conditionsIssueTimeValue).text =
                    outputDateFormat.format(issueTime)
                rootView.findViewById<TextView>(R.id.conditionsIssueTimeValue).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.conditionsIssueTimeLabel).visibility =
                    View.VISIBLE
                // The secondary line shows the time relative to now, which MeasurementHelper
                // computes from the epoch milliseconds.
                rootView.findViewById<TextView>(R.id.conditionsIssueTimeSecondaryTextValue).text =
                    MeasurementHelper.getElapsedRelativeTimeHours(issueTime.time)
                rootView.findViewById<TextView>(R.id.conditionsIssueTimeSecondaryTextValue).visibility =
                    View.VISIBLE
            }
        }

        if (!area.expire.isBlank()) {
            val endTime = inputDateFormat.parse(area.expire)
            if (endTime != null) {
                // Unlike the issue time, the main value here is the relative text and the absolute
                // date goes on the secondary line.
                rootView.findViewById<TextView>(R.id.conditionsExpirationTimeValue).text =
                    MeasurementHelper.getElapsedRelativeTimeHours(endTime.time)
                rootView.findViewById<TextView>(R.id.conditionsExpirationTimeValue).visibility =
                    View.VISIBLE
                rootView.findViewById<TextView>(R.id.conditionsExpirationTimeLabel).visibility =
                    View.VISIBLE
                rootView.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).text =
                    outputDateFormat.format(endTime)
                rootView.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).visibility =
                    View.VISIBLE
            }
        }

        // Add URL
        rootView.findViewById<TextView>(R.id.weatherUrlValue).asWebLink(
            FirebaseHelper.getFireWeatherOutlookWebsiteUrl(rootView.context)
        )
        rootView.findViewById<TextView>(R.id.weatherUrlValue).visibility =
            View.VISIBLE

        // Get the title
        val titleId = if (area.isIsolatedDryThunderstorms) {
            R.string.dry_thunderstorms_title_isolated
        } else if (area.isScatteredDryThunderstorms) {
            R.string.dry_thunderstorms_title_scattered
        } else {
            R.string.setting_title_show_dry_thunderstorm_areas
        }
        val title = getString(titleId)

        // Show the dialog
        return AlertDialog.Builder(context)
            .setView(rootView)
            .setTitle(title)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    companion object {
        private const val AREA_TAG = "dryThunderstormArea"
        /**
         * Use this factory rather than the constructor, so that the area is in the arguments that
         * onCreate reads.
         */
        fun newInstance(area: DryThunderstormRequest.DryThunderstormArea): DryThunderstormAreaDetailDialog {
            val dialog = DryThunderstormAreaDetailDialog()
            val args = Bundle()
            args.putSerializable(AREA_TAG, area)
            dialog.arguments = args
            return dialog
        }
    }
}
