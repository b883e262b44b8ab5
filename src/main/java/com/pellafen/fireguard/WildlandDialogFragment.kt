/*
 * Shows a modal dialog with the details of one wildland fire incident. The companion factory
 * stores the incident and a ready-made distance string in the fragment's arguments, and
 * onCreateDialog reads them back and inflates a detail layout. For each incident field that has a
 * value, it sets the value view's text and makes both the value and its label visible. Epoch
 * timestamps go through formatAsLocalDateAndTime. A "more" button opens a popup menu that hands
 * the incident's initial coordinates to SecondaryActionsHelper, and the result is an AlertDialog
 * whose OK button only closes it.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import com.pellafen.fireguard.WildlandRequest.WildlandIncident
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.TimeZone

class WildlandDialogFragment : DialogFragment() {

    companion object {
        private val TAG: String = WildlandDialogFragment::class.java.simpleName
        /**
         * Argument keys shared by newInstance (which writes them) and onCreateDialog (which reads
         * them); the two sides must use the same constants or the reads come back null.
         */
        private const val WILDLAND_INCIDENT_TAG = "wildlandIncident"
        private const val DISTANCE_TAG = "distance"

        /**
         * Passes data through the arguments bundle rather than constructor parameters because the
         * framework rebuilds fragments with the no-argument constructor and restores only the
         * arguments. A blank distance string means the distance row stays as the layout defines
         * it.
         */
        fun newInstance(incident: WildlandIncident, distance: String): WildlandDialogFragment {
            val args = Bundle().apply {
                putSerializable(WILDLAND_INCIDENT_TAG, incident)
                putSerializable(DISTANCE_TAG, distance)
            }

            return WildlandDialogFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Builds the whole dialog once per creation. It requires arguments written by newInstance,
     * because the non-null casts throw if either entry is missing. Rows are filled in a fixed
     * order but are independent, except that several rows compare against dailyAcres,
     * createdBySystem or createdOnDateTime.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val incident: WildlandIncident =
            arguments?.getSerializable(WILDLAND_INCIDENT_TAG) as WildlandIncident
        val distance: String =
            arguments?.getSerializable(DISTANCE_TAG) as String

        // Inflated with a null parent because the AlertDialog built at the end supplies the
        // container through setView.
        val dialogView = requireActivity().layoutInflater.inflate(
            R.layout.dialog_wildland_incident_detail, null
        )

        // Both "" and whitespace-only strings skip this block, so the distance row appears only
        // when the caller passes real text.
        if (distance.isNotBlank()) {
            dialogView.findViewById<TextView>(R.id.distanceLabel).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.distanceValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.distanceValue).text =
                distance
        }

        // Timestamps are Long epoch milliseconds, and the `!!` is safe only because of the null
        // check just above. The same check-then-show pattern repeats for every date row below.
        if (incident.fireDiscoveryDateTime != null) {
            dialogView.findViewById<TextView>(R.id.discoveryDateValue).text =
                formatAsLocalDateAndTime(incident.fireDiscoveryDateTime!!)
            dialogView.findViewById<TextView>(R.id.discoveryDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.discoveryDateLabel).visibility = View.VISIBLE
        }

        if (incident.initialResponseDateTime != null) {
            dialogView.findViewById<TextView>(R.id.responseDateValue).text =
                formatAsLocalDateAndTime(incident.initialResponseDateTime!!)
            dialogView.findViewById<TextView>(R.id.responseDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.responseDateLabel).visibility = View.VISIBLE
        }

        if (incident.containmentDateTime != null) {
            dialogView.findViewById<TextView>(R.id.containedDateValue).text =
                formatAsLocalDateAndTime(incident.containmentDateTime!!)
            dialogView.findViewById<TextView>(R.id.containedDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.containedDateLabel).visibility = View.VISIBLE
        }

        if (incident.controlDateTime != null) {
            dialogView.findViewById<TextView>(R.id.controlledDateValue).text =
                formatAsLocalDateAndTime(incident.controlDateTime!!)
            dialogView.findViewById<TextView>(R.id.controlledDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.controlledDateLabel).visibility = View.VISIBLE
        }

        if (incident.fireOutDateTime != null) {
            dialogView.findViewById<TextView>(R.id.fireOutDateValue).text =
                formatAsLocalDateAndTime(incident.fireOutDateTime!!)
            dialogView.findViewById<TextView>(R.id.fireOutDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.fireOutDateLabel).visibility = View.VISIBLE
        }

        // Reveals the row on null only, so an empty description still shows the label with an
        // empty value.
        if (incident.incidentShortDescription != null) {
            dialogView.findViewById<TextView>(R.id.descriptionValue).text =
                incident.incidentShortDescription
            dialogView.findViewById<TextView>(R.id.descriptionValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.descriptionLabel).visibility = View.VISIBLE
        }

        if (incident.incidentShortDescription != null) {
            dialogView.findViewById<TextView>(R.id.descriptionValue).text =
                incident.incidentShortDescription
            dialogView.findViewById<TextView>(R.id.descriptionValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.descriptionLabel).visibility = View.VISIBLE
        }

        if (incident.complexName != null) {
            dialogView.findViewById<TextView>(R.id.complexNameValue).text =
                incident.complexName
            dialogView.findViewById<TextView>(R.id.complexNameValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.complexNameLabel).visibility = View.VISIBLE
        }

        // The acre count is inserted with toString into a format resource, so a value such as
        // 120.5 appears exactly as its string form inside the resource's wording.
        if (incident.dailyAcres != null) {
            dialogView.findViewById<TextView>(R.id.dailyAcresValue).text =
                getString(R.string.area_measurement_acres, incident.dailyAcres.toString())
            dialogView.findViewById<TextView>(R.id.dailyAcresValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.dailyAcresLabel).visibility = View.VISIBLE
        }

        // Hidden when it equals the daily figure so the same area is not listed twice. For
        // example, daily 120.0 and calculated 120.0 shows only the daily row, while daily null and
        // calculated 50.0 shows this row because 50.0 differs from null. The discovery and
        // initial-response acre rows below follow the same rule.
        if (incident.calculatedAcres != null &&
            incident.calculatedAcres != incident.dailyAcres
        ) {
            dialogView.findViewById<TextView>(R.id.calculatedAcresValue).text =
                getString(R.string.area_measurement_acres, incident.calculatedAcres.toString())
            dialogView.findViewById<TextView>(R.id.calculatedAcresValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.calculatedAcresLabel).visibility = View.VISIBLE
        }

        if (incident.discoveryAcres != null &&
            incident.discoveryAcres != incident.dailyAcres
        ) {
            dialogView.findViewById<TextView>(R.id.discoverAcresValue).text =
                getString(R.string.area_measurement_acres, incident.discoveryAcres.toString())
            dialogView.findViewById<TextView>(R.id.discoverAcresValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.discoveryAcresLabel).visibility = View.VISIBLE
        }

        if (incident.initialResponseAcres != null &&
            incident.initialResponseAcres != incident.dailyAcres
        ) {
            dialogView.findViewById<TextView>(R.id.responseAcresValue).text =
                getString(R.string.area_measurement_acres, incident.initialResponseAcres.toString())
            dialogView.findViewById<TextView>(R.id.responseAcresValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.responseAcresLabel).visibility = View.VISIBLE
        }

        // The stored value is a percentage string, so it is divided by 100 before the percent
        // formatter multiplies it back. For example, "45" becomes 0.45, which prints as "45%" in
        // an English locale. The percent formatter shows no fraction digits by default.
        if (!incident.percentContained.isNullOrBlank()) {
            val percentageFraction = incident.percentContained!!.toDouble() / 100
            val formattedPercentage = NumberFormat.getPercentInstance(
                Locale.getDefault()
            ).format(percentageFraction)
            dialogView.findViewById<TextView>(R.id.percentContainedValue).text =
                formattedPercentage
            dialogView.findViewById<TextView>(R.id.percentContainedValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.percentContainedLabel).visibility = View.VISIBLE
        }

        // Builds one line from the general behavior plus up to three details, skipping blanks and
        // repeats. For example, "Active", "Running", "Running", "Spotting" gives "Active: Running,
        // Spotting". If the first detail is blank but the second is not, the result uses a comma
        // with no colon, as in "Active, Smoldering". The row stays hidden whenever the general
        // behavior is blank, even if details exist.
        if (!incident.fireBehaviorGeneral.isNullOrBlank()) {
            var behavior = incident.fireBehaviorGeneral
            if (!incident.fireBehaviorGeneral1.isNullOrBlank()) {
                behavior += ": ${incident.fireBehaviorGeneral1}"
            }
            if (!incident.fireBehaviorGeneral2.isNullOrBlank() &&
                incident.fireBehaviorGeneral2 != incident.fireBehaviorGeneral1
            ) {
                behavior += ", ${incident.fireBehaviorGeneral2}"
            }
            if (!incident.fireBehaviorGeneral3.isNullOrBlank() &&
                incident.fireBehaviorGeneral3 != incident.fireBehaviorGeneral2 &&
                incident.fireBehaviorGeneral3 != incident.fireBehaviorGeneral1
            ) {
                behavior += ", ${incident.fireBehaviorGeneral3}"
            }
            dialogView.findViewById<TextView>(R.id.behaviorValue).text = behavior
            dialogView.findViewById<TextView>(R.id.behaviorValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.behaviorLabel).visibility = View.VISIBLE
        }

        // This row and the ones through incident management organization check only for null, so
        // an empty string still reveals its label.
        if (incident.fireCause != null) {
            dialogView.findViewById<TextView>(R.id.causeValue).text =
                incident.fireCause
            dialogView.findViewById<TextView>(R.id.causeValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.causeLabel).visibility = View.VISIBLE
        }

        if (incident.fireCauseGeneral != null) {
            dialogView.findViewById<TextView>(R.id.generalCauseValue).text =
                incident.fireCauseGeneral
            dialogView.findViewById<TextView>(R.id.generalCauseValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.generalCauseLabel).visibility = View.VISIBLE
        }

        if (incident.fireCauseSpecific != null) {
            dialogView.findViewById<TextView>(R.id.specificCauseValue).text =
                incident.fireCauseSpecific
            dialogView.findViewById<TextView>(R.id.specificCauseValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.specificCauseLabel).visibility = View.VISIBLE
        }

        if (incident.fireDepartmentId != null) {
            dialogView.findViewById<TextView>(R.id.fireDepartmentValue).text =
                incident.fireDepartmentId
            dialogView.findViewById<TextView>(R.id.fireDepartmentValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.fireDepartmentLabel).visibility = View.VISIBLE
        }

        if (incident.fireMgmtComplexity != null) {
            dialogView.findViewById<TextView>(R.id.managementComplexityValue).text =
                incident.fireMgmtComplexity
            dialogView.findViewById<TextView>(R.id.managementComplexityValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.managmentComplexityLabel).visibility = View.VISIBLE
        }

        if (incident.gacc != null) {
            dialogView.findViewById<TextView>(R.id.gaccValue).text =
                incident.gacc
            dialogView.findViewById<TextView>(R.id.gaccValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.gaccLabel).visibility = View.VISIBLE
        }

        if (incident.incidentManagementOrganization != null) {
            dialogView.findViewById<TextView>(R.id.incidentManagementOrganizationValue).text =
                incident.incidentManagementOrganization
            dialogView.findViewById<TextView>(R.id.incidentManagementOrganizationValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.incidentManagementOrganizationLabel).visibility = View.VISIBLE
        }

        // The row appears if any one of the four fuel fields has text. Nulls become "" and are
        // then filtered out with the blanks, so group "Timber" with primary "TL3" and the other
        // two null gives "Timber; TL3", with no stray separators.
        if (!incident.predominantFuelGroup.isNullOrBlank() ||
            !incident.predominantFuelModel.isNullOrBlank() ||
            !incident.primaryFuelModel.isNullOrBlank() ||
            !incident.secondaryFuelModel.isNullOrBlank()
        ) {
            val fuelDescription = listOf(
                incident.predominantFuelGroup ?: "",
                incident.predominantFuelModel ?: "",
                incident.primaryFuelModel ?: "",
                incident.secondaryFuelModel ?: ""
            ).filter { it.isNotBlank() }
                .joinToString(separator = "; ")
            dialogView.findViewById<TextView>(R.id.fuelValue).text = fuelDescription
            dialogView.findViewById<TextView>(R.id.fuelValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.fuelLabel).visibility = View.VISIBLE
        }

        if (incident.totalIncidentPersonnel != null) {
            dialogView.findViewById<TextView>(R.id.personnelValue).text =
                incident.totalIncidentPersonnel
            dialogView.findViewById<TextView>(R.id.personnelValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.personnelLabel).visibility = View.VISIBLE
        }

        // Only the exact lowercase identifier is swapped for its capitalized display form. Any
        // other value, including the same word in another case, is shown unchanged.
        if (incident.createdBySystem != null) {
            dialogView.findViewById<TextView>(R.id.createdBySystemValue).text =
                if (incident.createdBySystem == "wildcad") "WildCAD"
                else incident.createdBySystem
            dialogView.findViewById<TextView>(R.id.createdBySystemValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.createdBySystemLabel).visibility = View.VISIBLE
        }

        // Shown only when the modifying system differs from the creating one. The comparison uses
        // the raw values before the display mapping, so two identical raw identifiers hide this
        // row.
        if (incident.modifiedBySystem != null &&
            incident.modifiedBySystem != incident.createdBySystem
        ) {
            dialogView.findViewById<TextView>(R.id.modifiedBySystemValue).text =
                if (incident.modifiedBySystem != "wildcad") incident.modifiedBySystem
                else "WildCAD"
            dialogView.findViewById<TextView>(R.id.modifiedBySystemValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.modifiedBySystemLabel).visibility = View.VISIBLE
        }

        if (incident.organizationalAssessment != null) {
            dialogView.findViewById<TextView>(R.id.organizationalAssessmentValue).text =
                incident.organizationalAssessment
            dialogView.findViewById<TextView>(R.id.organizationalAssessmentValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.organizationalAssessmentLabel).visibility = View.VISIBLE
        }

        // The creation date also serves as the baseline for the modified-date check that follows.
        if (incident.createdOnDateTime != null) {
            dialogView.findViewById<TextView>(R.id.creationDateValue).text =
                formatAsLocalDateAndTime(incident.createdOnDateTime!!)
            dialogView.findViewById<TextView>(R.id.creationDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.creationDateLabel).visibility = View.VISIBLE
        }

        // The modified date appears only when both timestamps exist and the modification is
        // strictly later. Equal values, or a missing creation time, leave the row hidden even if a
        // modified time is present.
        if (incident.modifiedOnDateTime != null && incident.createdOnDateTime != null &&
            incident.modifiedOnDateTime!! > incident.createdOnDateTime!!
        ) {
            dialogView.findViewById<TextView>(R.id.modifiedDateValue).text =
                formatAsLocalDateAndTime(incident.modifiedOnDateTime!!)
            dialogView.findViewById<TextView>(R.id.modifiedDateValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.modifiedDateLabel).visibility = View.VISIBLE
        }

        if (incident.source != null) {
            dialogView.findViewById<TextView>(R.id.sourceValue).text =
                incident.source
            dialogView.findViewById<TextView>(R.id.sourceValue).visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.sourceLabel).visibility = View.VISIBLE
        }

        // A blank name, or "unknown" in any letter case, gives the bare heading. Any other name is
        // appended after "Incident: ".
        dialogView.findViewById<TextView>(R.id.title).text =
            if (!incident.incidentName.isNullOrBlank() &&
                !incident.incidentName.equals("unknown", ignoreCase = true)
            ) {
                "Incident: ${incident.incidentName}"
            } else {
                "Incident"
            }

        // A fresh popup is built on every tap, anchored to the button. The coordinates are read at
        // tap time with `!!`, so this requires the incident to carry both initial latitude and
        // initial longitude whenever the button can be pressed.
        dialogView.findViewById<ImageView>(R.id.moreButton).setOnClickListener {
            val popupMenu = PopupMenu(dialogView.context, dialogView.findViewById(R.id.moreButton))
            val latitude: Double = incident.initialLatitude!!
            val longitude: Double = incident.initialLongitude!!
            // Returns true for the four known items so the menu treats the click as consumed. Any
            // other item id returns false and is left to the default handling.
            popupMenu.setOnMenuItemClickListener { item ->
                val handled: Boolean
                when (item?.itemId) {
                    R.id.popup_coordinates -> {
                        SecondaryActionsHelper.onCoordinatesChosen(dialogView.context, latitude, longitude)
                        handled = true
                    }
                    R.id.popup_flightradar -> {
                        SecondaryActionsHelper.onFlightRadarChosen(dialogView.context, latitude, longitude)
                        handled = true
                    }
                    R.id.popup_weather -> {
                        SecondaryActionsHelper.onWeatherForecastChosen(dialogView.context, latitude, longitude)
                        handled = true
                    }
                    R.id.popup_wind -> {
                        SecondaryActionsHelper.onWindChosen(dialogView.context, latitude, longitude)
                        handled = true
                    }
                    else -> {
                        handled = false
                    }
                }
                handled
            }
            // Menu items come from the popup resource. The click listener is attached before
            // showing, so every item routes through the when block above.
            popupMenu.menuInflater.inflate(R.menu.popup, popupMenu.menu)
            popupMenu.show()
        }

        // A null listener on the positive button still closes the dialog, because AlertDialog
        // dismisses itself after any button click.
        return AlertDialog.Builder(context)
            .setView(dialogView)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    /**
     * Formats epoch milliseconds with the short date and short time styles of the current default
     * locale. DateFormat.format accepts a Number and treats it as milliseconds since the epoch.
     */
    private fun formatAsLocalDateAndTime(epochTime: Long) =
        DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale.getDefault()
        ).apply {
            // Pins the output to the device's current default time zone at the moment of
            // formatting, so displayed times are local wall-clock times.
            timeZone = TimeZone.getDefault()
        }.format(epochTime)
}
