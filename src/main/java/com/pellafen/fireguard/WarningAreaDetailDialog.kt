/*
 * Shows a dialog describing one fire-conditions area: when it expires, a tappable link to more
 * information, and a title and explanation that depend on whether it is a warning or a watch.
 * Create it with newInstance, which stores the area under AREA_TAG so that onCreate can restore it
 * before onCreateDialog builds the view.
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

class WarningAreaDetailDialog : DialogFragment() {

    /**
     * Set in onCreate, which runs before onCreateDialog reads it.
     */
    private lateinit var area: FireWeatherAreasRequest.FireConditionsArea

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Expects the arguments Bundle set by newInstance; without it, the cast of a null value
        // throws.
        area = arguments?.getSerializable(AREA_TAG) as FireWeatherAreasRequest.FireConditionsArea
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_conditions_warning_area_info, null)

        // Show expiration time for warning/watch
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val dateFormatDeviceLocale = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT,
            Locale.getDefault()
        )
        // With a blank end time, or a parse that returns null, the expiration label and values
        // keep the layout's default visibility.
        if (area.ends.isNotBlank()) {
            val date = format.parse(area.ends)

            if (date != null) {
                // The relative time is the main value, and the device-locale date and time sits
                // below it as secondary text.
                view.findViewById<TextView>(R.id.conditionsExpirationTimeValue).text =
                    MeasurementHelper.getElapsedRelativeTimeHours(date.time)
                view.findViewById<TextView>(R.id.conditionsExpirationTimeValue).visibility =
                    View.VISIBLE
                view.findViewById<TextView>(R.id.conditionsExpirationTimeLabel).visibility =
                    View.VISIBLE
                view.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).text =
                    dateFormatDeviceLocale.format(
                        date
                    )
                view.findViewById<TextView>(R.id.conditionsExpirationTimeSecondaryTextValue).visibility =
                    View.VISIBLE
            }
        }

        // Show URL with hyperlink
        if (area.url(view.context).isNotBlank()) {
            // The link shows the URL text itself, and tapping it opens the URL in another app.
            view.findViewById<TextView>(R.id.weatherUrlValue).asWebLink(area.url(view.context))
            view.findViewById<TextView>(R.id.weatherUrlValue).visibility = View.VISIBLE
        }

        val title: String
        // Any area that is not a warning gets the watch title and explanation.
        if (area.isWarning()) {
            title = getString(R.string.dialog_title_fire_conditions_warning_area)
            view.findViewById<TextView>(R.id.explanation).text =
                getString(R.string.conditions_warning_area_explanation)
        } else {
            title = getString(R.string.dialog_title_fire_conditions_watch_area)
            view.findViewById<TextView>(R.id.explanation).text =
                getString(R.string.conditions_watch_area_explanation)
        }
        // The OK button has no listener, so pressing it just dismisses the dialog.
        return AlertDialog.Builder(context).setView(view).setTitle(title)
            .setPositiveButton(R.string.button_label_ok, null).create()
    }

    companion object {

        private const val AREA_TAG = "area"

        fun newInstance(area: FireWeatherAreasRequest.FireConditionsArea): WarningAreaDetailDialog {
            val arguments = Bundle()
            // The area is serialized into the arguments, so a recreated fragment can read it again
            // in onCreate.
            arguments.putSerializable(AREA_TAG, area)
            val dialog = WarningAreaDetailDialog()
            dialog.arguments = arguments
            return dialog
        }
    }
}
