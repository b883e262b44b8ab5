/*
 * Shows the details of one Cal Fire incident in a modal dialog. newInstance stores the incident in
 * the fragment's arguments bundle, and onCreateDialog reads it back and inflates the layout. For
 * each field that is present and not blank, it fills the value view and makes both the value and
 * its label visible, so rows with no data keep the visibility the layout gives them. Date strings
 * are parsed to epoch milliseconds, with 0 meaning failure, then shown in the device locale and
 * zone, or shown raw if parsing failed. A popup menu passes the incident's coordinates to
 * SecondaryActionsHelper actions.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment

import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Instances must come from newInstance: onCreateDialog casts the argument to a non-null incident,
 * so a fragment with no arguments fails on that cast.
 */
class CalFireIncidentDetailDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Android restores a fragment's arguments bundle when it recreates the fragment, so the
        // incident is still there after a configuration change.
        val incident = arguments?.getSerializable(INCIDENT_TAG) as CalFireInfoRequest.CalFireIncident
        val inflater = requireActivity().layoutInflater
        // No parent is passed because the view is handed to the AlertDialog below rather than to a
        // container.
        val dialogView = inflater.inflate(R.layout.dialog_cal_fire_incident_info, null)

        // Only the updated time goes through the wider parser, which accepts zone designators and
        // fractional seconds.
        if (incident.updated != null && !incident.updated!!.isBlank()) {
            val updatedDate =
                parseUpdatedDate(incident.updated!!)
            // 0 is the parsers' failure value, so any unparsable text is shown exactly as
            // received.
            val updatedDateString =
                if (updatedDate != 0L) formatAsLocalDateAndTime(updatedDate) else incident.updated!!
            dialogView.findViewById<TextView>(R.id.calFireIncidentUpdatedValue).text =
                updatedDateString
            dialogView.findViewById<TextView>(R.id.calFireIncidentUpdatedValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentUpdatedLabel).visibility =
                View.VISIBLE
        }
        if (incident.started != null && !incident.started!!.isBlank()) {
            val startedDate =
                parseDate(incident.started!!)
            val startedDateString =
                if (startedDate != 0L) formatAsLocalDate(startedDate) else incident.started!!
            dialogView.findViewById<TextView>(R.id.calFireIncidentStartedValue).text =
                startedDateString
            dialogView.findViewById<TextView>(R.id.calFireIncidentStartedValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentStartedLabel).visibility =
                View.VISIBLE
        }
        if (incident.adminUnit != null && !incident.adminUnit!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentAdminUnitValue).text =
                incident.adminUnit
            dialogView.findViewById<TextView>(R.id.calFireIncidentAdminUnitValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentAdminUnitLabel).visibility =
                View.VISIBLE
        }
        if (incident.county != null && !incident.county!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentCountyValue).text =
                incident.county
            dialogView.findViewById<TextView>(R.id.calFireIncidentCountyValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentCountyLabel).visibility =
                View.VISIBLE
        }
        if (incident.location != null && !incident.location!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentLocationValue).text =
                incident.location
            dialogView.findViewById<TextView>(R.id.calFireIncidentLocationValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentLocationLabel).visibility =
                View.VISIBLE
        }
        // Only the exact text "0.0" is filtered out: "0" or "0.00" still parse to 0.0 and are
        // shown as a zero area.
        if (incident.acresBurned != null && !incident.acresBurned!!.isBlank() && (incident.acresBurned != "0.0")) {
            // A malformed value hides the row and is logged instead of stopping the dialog, as
            // for the percent contained below.
            try {
                val acresBurned = incident.acresBurned?.toDouble()
                if (acresBurned != null) {
                    dialogView.findViewById<TextView>(R.id.calFireIncidentAcresBurnedValue).text =
                        MeasurementHelper.getAreaMeasurementFromAcres(
                            dialogView.context,
                            acresBurned
                        )
                    dialogView.findViewById<TextView>(R.id.calFireIncidentAcresBurnedValue).visibility =
                        View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.calFireIncidentAcresBurnedLabel).visibility =
                        View.VISIBLE
                }
            } catch (e: NumberFormatException) {
                Log.e("Cal Fire Dialog", "Caught exception parsing acres burned")
            }
        }
        // As for acres, a non-numeric value hides the row. The value is on a 0 to 100 scale and
        // the percent formatter expects a fraction, so for example "45" becomes 0.45 and shows as
        // "45%" in a US locale.
        if (incident.percentContained != null && !incident.percentContained!!.isBlank() && (incident.percentContained != "0.0")) try {
            // Values are not clamped, so "100" gives 1.0 and shows as "100%", and "150" would show
            // as "150%".
            val containedDouble = (incident.percentContained!!.toDouble()) / 100
            val percentContained =
                NumberFormat.getPercentInstance(Locale.getDefault()).format(containedDouble)
            dialogView.findViewById<TextView>(R.id.calFireIncidentPercentContainedValue).text =
                percentContained
            dialogView.findViewById<TextView>(R.id.calFireIncidentPercentContainedValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentPercentContainedLabel).visibility =
                View.VISIBLE
        } catch (e: NumberFormatException) {
            Log.e("Cal Fire Dialog", "Caught exception parsing percent contained")
        }
        if (incident.controlStatement != null && !incident.controlStatement!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentControlStatementValue).text =
                incident.controlStatement
            dialogView.findViewById<TextView>(R.id.calFireIncidentControlStatementValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentControlStatementLabel).visibility =
                View.VISIBLE
        }
        if (incident.agencyNames != null && !incident.agencyNames!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentAgencyNamesValue).text =
                incident.agencyNames
            dialogView.findViewById<TextView>(R.id.calFireIncidentAgencyNamesValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentAgencyNamesLabel).visibility =
                View.VISIBLE
        }
        if (incident.type != null && !incident.type!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.calFireIncidentTypeValue).text = incident.type
            dialogView.findViewById<TextView>(R.id.calFireIncidentTypeValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentTypeLabel).visibility =
                View.VISIBLE
        }
        if (incident.extinguishedDate != null && !incident.extinguishedDate!!.isBlank()) {
            // parseDate reads this text in the device time zone, and formatting uses the same
            // zone, so the clock time shown matches the text.
            val extinguishedDate = parseDate(incident.extinguishedDate!!)
            val extinguishedDateString =
                if (extinguishedDate != 0L) formatAsLocalDateAndTime(extinguishedDate) else incident.extinguishedDate!!
            dialogView.findViewById<TextView>(R.id.calFireIncidentExtinguishedValue).text =
                extinguishedDateString
            dialogView.findViewById<TextView>(R.id.calFireIncidentExtinguishedValue).visibility =
                View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calFireIncidentExtinguishedLabel).visibility =
                View.VISIBLE
        }
        if (incident.url != null && !incident.url!!.isBlank()) {
            // Unlike the other rows, only the value view is made visible here; no label view is
            // touched for the URL.
            dialogView.findViewById<TextView>(R.id.calFireIncidentUrlValue)
                .asWebLink(incident.url!!)
            dialogView.findViewById<TextView>(R.id.calFireIncidentUrlValue).visibility = View.VISIBLE
        }
        // Without a name, the title view keeps the visibility the layout gives it.
        if (incident.name != null && !incident.name!!.isBlank()) {
            dialogView.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.title).text = incident.name
        }
        // A new PopupMenu is built on every click, so nothing from a previous menu is reused.
        dialogView.findViewById<ImageView>(R.id.moreButton).setOnClickListener {
            val popupMenu = PopupMenu(
                dialogView.context,
                (dialogView.findViewById(R.id.moreButton) as ImageView)
            )
            // Returning true marks the item as handled; ids not listed here return false.
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem?.itemId) {
                    R.id.popup_coordinates -> {
                        SecondaryActionsHelper.onCoordinatesChosen(
                            dialogView.context,
                            incident.latitude!!.toDouble(),
                            incident.longitude!!.toDouble()
                        )
                        true
                    }
                    R.id.popup_flightradar -> {
                        SecondaryActionsHelper.onFlightRadarChosen(
                            dialogView.context,
                            incident.latitude!!.toDouble(),
                            incident.longitude!!.toDouble()
                        )
                        true
                    }
                    R.id.popup_weather -> {
                        SecondaryActionsHelper.onWeatherForecastChosen(
                            dialogView.context,
                            incident.latitude!!.toDouble(),
                            incident.longitude!!.toDouble()
                        )
                        true
                    }
                    R.id.popup_wind -> {
                        SecondaryActionsHelper.onWindChosen(
                            dialogView.context,
                            incident.latitude!!.toDouble(),
                            incident.longitude!!.toDouble()
                        )
                        true
                    }
                    else -> false
                }
            }
            val inflater = popupMenu.menuInflater
            // The items come from R.menu.popup, whose ids must match the branches above for any
            // action to run.
            inflater.inflate(R.menu.popup, popupMenu.menu)
            popupMenu.show()
        }
        // The OK button has no listener; an AlertDialog button dismisses the dialog by default.
        return AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    /**
     * Tries four patterns in a fixed order and returns the first successful parse as epoch
     * milliseconds, or 0 if none match.
     */
    private fun parseUpdatedDate(updatedString: String): Long {
        // SSS reads a count of milliseconds, so the fraction of a second is cut or padded to
        // three digits first: .1234567 becomes .123 and .5 becomes .500.
        val dateString = Regex("\\.(\\d+)").replace(updatedString) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
        var date: Date?
        var df: SimpleDateFormat
        var millis: Long

        // Matches a numeric offset with no fraction, such as "2020-09-01T12:00:00-0700". Input
        // with a fraction fails here because the zone is expected right after the seconds.
        df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        try {
            date = df.parse(dateString)
            // The null branch guards the platform type; a failed match reaches the catch instead.
            millis = if (date == null) 0 else date.time
            return millis
        } catch (pe: ParseException) {
        }

        // Handles a three-digit fraction followed by a numeric offset, which the normalised
        // fraction above makes possible.
        df = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
            Locale.US
        ) // this is for numeric timezone dates
        // An input with a literal Z may fail here and fall through to the UTC patterns below.
        try {
            date = df.parse(dateString)
            millis = if (date == null) 0 else date.time
            return millis
        } catch (pe: ParseException) {
        }

        //
        // Try different methods of parsing updated string
        //
        df = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US
        ) // this is for updated dates
        // The literal 'Z' marks UTC.
        df.timeZone = TimeZone.getTimeZone("UTC")
        // For example, "2020-09-01T12:00:00.5Z" is normalised to ".500" and read as 12:00:00.500
        // UTC.
        try {
            date = df.parse(dateString)
            millis = if (date == null) 0 else date.time
            return millis
        } catch (pe: ParseException) {
        }

        // Same as the previous pattern without a fraction, for input such as
        // "2020-09-01T12:00:00Z".
        df = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.US
        ) // this is for updated dates without millis
        // The quoted Z is matched as plain text, so without this zone the time would be read in
        // the device zone.
        df.timeZone = TimeZone.getTimeZone("UTC")
        try {
            date = df.parse(dateString)
            millis = if (date == null) 0 else date.time
            return millis
        } catch (pe: ParseException) {
        }
        // Reaching here means no pattern matched, and the caller then shows the original string.
        return 0
    }

    // return 0 if unable to parse date
    private fun parseDate(dateString: String): Long {
        // No zone is set, so the text is read as device-local time. DateFormat.parse(String)
        // ignores any text after the seconds, so a trailing fraction or zone is dropped rather
        // than causing a failure.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        try {
            val date = df.parse(dateString)
            return if (date == null) 0 else date.time
        } catch (pe: ParseException) {
        }
        return 0
    }

    // Convert epoch time in milliseconds into a date string.
    // The date is formatted per the current locale.
    private fun formatAsLocalDate(epochTime: Long): String {
        // The device zone matches the one parseDate used, so a parsed start date keeps its
        // calendar day.
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
        dateFormat.timeZone = TimeZone.getDefault()

        // DateFormat.format accepts a Number and treats it as milliseconds since the epoch, so the
        // Long needs no conversion to Date.
        return dateFormat.format(epochTime)
    }

    // Convert epoch time in milliseconds into a date and time string.
    // The date is formatted per the current locale.
    private fun formatAsLocalDateAndTime(epochTime: Long): String {
        val dateFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
        // In the device zone, an updated time parsed as UTC such as 12:00 Z shows as 5:00 AM on a
        // device at UTC−7.
        dateFormat.timeZone = TimeZone.getDefault()

        return dateFormat.format(epochTime)
    }

    companion object {
        /**
         * The single key shared by newInstance for writing and onCreateDialog for reading the
         * incident.
         */
        private const val INCIDENT_TAG = "incident"
        /**
         * Passing the incident through the arguments instead of a constructor lets the framework
         * recreate the fragment with its default constructor.
         */
        fun newInstance(incident: CalFireInfoRequest.CalFireIncident):
                CalFireIncidentDetailDialog {
            val arguments = Bundle()
            arguments.putSerializable(
                INCIDENT_TAG,
                incident
            )
            val dialog =
                CalFireIncidentDetailDialog()
            dialog.arguments = arguments
            return dialog
        }
    }
}
