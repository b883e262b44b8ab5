/*
 * Shows one fire weather outlook area in an AlertDialog, with its valid and expiry times, a link
 * to the outlook web page and a title chosen by the area's level. newInstance puts the area into
 * the fragment's argument Bundle, and onCreate reads it back into area. onCreateDialog, which runs
 * after onCreate, then builds the view from it. Because the area lives in the arguments, a
 * fragment that the system recreates gets the same area again.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Dialog which displays information for a single Fire Weather Outlook area
 */
class FireWeatherOutlookAreaDetailDialog : DialogFragment() {

    /**
     * Set in onCreate from the arguments, and reading it before then throws. A dialog created
     * without newInstance has no area argument, so the cast in onCreate fails.
     */
    private lateinit var area: FireWeatherOutlookRequest.FireWeatherOutlookArea

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        area = arguments?.getSerializable(AREA_TAG) as FireWeatherOutlookRequest.FireWeatherOutlookArea
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_fire_weather_outlook_area_info, null)

        // Display the valid and expiration times
        run {
            // Both times are read as 12-digit UTC strings: a four-digit year, then month, day,
            // hour and minute with two digits each.
            val format = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // Shows the parsed instant in the device's locale and time zone, as a medium date with
            // a short time, beneath the relative-hours text.
            val dateFormatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                Locale.getDefault()
            )

            // A blank time is skipped entirely. The value, label and secondary text are made
            // visible only here, after a successful parse.
            if (area.valid.isNotBlank()) {
                format.parse(area.valid)?.let {
                    view.findViewById<TextView>(R.id.conditionsIssueTimeValue).text =
                        MeasurementHelper.getElapsedRelativeTimeHours(it.time)
                    view.findViewById<TextView>(R.id.conditionsIssueTimeValue).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.conditionsIssueTimeLabel).visibility = View.VISIBLE

                    view.findViewById<TextView>(R.id.conditionsIssueTimeSecondaryTextValue).text =
                        dateFormatter.format(it)
                    view.findViewById<TextView>(R.id.conditionsIssueTimeSecondaryTextValue).visibility =
                        View.VISIBLE
                }
            }

            // Follows the same steps as for the valid time, applied to the expiry time and its own
            // views.
            if (area.expire.isNotBlank()) {
                format.parse(area.expire)?.let {
                    view.findViewById<TextView>(R.id.conditionsExpirationTimeValue).text =
                        MeasurementHelper.getElapsedRelativeTimeHours(it.time) // "In 1 hour"
                    view.findViewById<TextView>(R.id.conditionsExpirationTimeValue).visibility =
                        View.VISIBLE
                    view.findViewById<TextView>(R.id.conditionsExpirationTimeLabel).visibility =
                        View.VISIBLE

                    view.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).text =
                        dateFormatter.format(it)
                    view.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).visibility =
                        View.VISIBLE
                }
            }
        }

        // Show a link to the Fire Weather Outlook web page
        view.findViewById<TextView>(R.id.weatherUrlValue).asWebLink(
            FirebaseHelper.getFireWeatherOutlookWebsiteUrl(view.context)
        )
        // The link is shown for every area, whatever its times.
        view.findViewById<TextView>(R.id.weatherUrlValue).visibility = View.VISIBLE

        // Choose the title
        @StringRes val titleId = if (area.isExtreme()) {
            // Extreme is checked before critical, so an area for which both are true gets the
            // extreme title; any other area falls back to elevated.
            R.string.fire_weather_outlook_title_extreme
        } else if (area.isCritical()) {
            R.string.fire_weather_outlook_title_critical
        } else {
            R.string.fire_weather_outlook_title_elevated
        }

        // The OK button has no listener, so pressing it only closes the dialog.
        return dialogBuilder.setView(view)
            .setTitle(getString(titleId))
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    companion object {
        private const val AREA_TAG = "outlookArea"

        /**
         * Creates a new fire weather outlook alert detail dialog for the given area
         */
        fun newInstance(area: FireWeatherOutlookRequest.FireWeatherOutlookArea): FireWeatherOutlookAreaDetailDialog {
            val args = Bundle()
            // putSerializable needs the area to be Serializable, and onCreate reads it back under
            // the same key.
            args.putSerializable(AREA_TAG, area)

            val dialog = FireWeatherOutlookAreaDetailDialog()
            dialog.arguments = args

            return dialog
        }
    }
}
