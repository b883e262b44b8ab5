/*
 * Builds a read-only dialog that shows one crowdsourced incident report, passed in through
 * fragment arguments. newInstance stores the incident and a preformatted distance string in a
 * Bundle, and onCreateDialog reads them back and inflates a layout. In that layout each
 * label/value pair stays hidden unless its field holds real data, and known lowercase codes are
 * turned into display words. At the same time a network request is queued, and when it answers,
 * clickable attachment names are appended to the same view. A popup on the more button passes the
 * incident's coordinates to SecondaryActionsHelper actions.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import java.text.DateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The dialog for viewing info about a crowdsourced report.
 */
class CrowdsourcedInfoDialogFragment : DialogFragment() {

    /**
     * Expects arguments set by newInstance: if they are missing, casting a null lookup to these
     * non-null types throws before any view is built. Every row starts hidden in the layout, and
     * this method reveals only the rows whose data passes its guard, so layout order alone fixes
     * the display order.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val crowdsourcedIncident = arguments?.getSerializable(CrowdsourcedInfoDialogFragment.CROWDSOURCED_INCIDENT_TAG) as CrowdsourcedInfoRequest.CrowdsourcedIncident
        val distance = arguments?.getSerializable(CrowdsourcedInfoDialogFragment.DISTANCE_TAG) as String
        // The parent is null because the view is handed to AlertDialog.Builder.setView below
        // rather than attached to a container here.
        val layoutInflater = requireActivity().getLayoutInflater()
        val view: View = layoutInflater.inflate(R.layout.dialog_crowdsourced_incident_detail, null)
        // The attachment request is queued before the rows are filled, but its listener runs only
        // when the response arrives. By then the dialog may already be on screen, so the listener
        // edits the captured view directly.
        val queue = RequestQueueHelper.getRequestQueue(requireContext())

        // Fetch and display currently attached files, if any.
        queue.add(CrowdsourcedAttachmentRequest(requireContext(), object : CrowdsourcedAttachmentRequest.CrowdsourcedAttachmentListener {
            // For each attachment this adds a bold, link-coloured TextView with the theme's
            // pressable background, centred horizontally. Tapping it opens that attachment's URL.
            override fun onCrowdsourcedAttachmentDownloadSucceeded(attachmentList: CrowdsourcedAttachmentRequest.CrowdsourcedAttachmentInfo) {
                // An empty list leaves the attachment label hidden and adds no rows, which looks
                // the same as a failed request.
                if (!attachmentList.list.isEmpty()) {
                    view.findViewById<TextView>(R.id.attachmentLabel).visibility = TextView.VISIBLE
                    for (attachment in attachmentList.list) {
                        val fileNameView = TextView(view.context)
                        fileNameView.text = attachment.name
                        // These padding values are raw pixels, so the touch area shrinks on denser
                        // screens.
                        fileNameView.setPadding(24, 24, 24, 24)
                        fileNameView.setTextColor(fileNameView.linkTextColors)
                        fileNameView.setTypeface(fileNameView.typeface, Typeface.BOLD)
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                        fileNameView.layoutParams = layoutParams
                        val typedValue = TypedValue()
                        // Resolves the theme attribute to a drawable resource id with references
                        // followed, so the row gets the standard touch feedback of the current
                        // theme.
                        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                        fileNameView.setBackgroundResource(typedValue.resourceId)
                        // Each lambda captures its own loop element, so every row opens its own
                        // attachment's URL.
                        fileNameView.setOnClickListener { openUrl(attachment.url) }
                        val linearLayout = view.findViewById<LinearLayout>(R.id.linearLayout)
                        // addView appends at the end of the container, so attachment rows appear
                        // in list order after everything already in the layout.
                        linearLayout.addView(fileNameView)
                    }
                }
            }

            // A failure is only logged, and the dialog stays usable without an attachment section.
            override fun onCrowdsourcedAttachmentDownloadFailed() {
                Log.e(CrowdsourcedInfoDialogFragment.TAG, "Failed to retrieve attachment info")
            }
        }, crowdsourcedIncident.id ?: ""))
        // The caller passes a blank string when no distance is known; whitespace-only counts as
        // blank and hides both distance views.
        if (!distance.isBlank()) {
            view.findViewById<TextView>(R.id.distanceLabel).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.distanceValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.distanceValue).text = distance
        }
        // Every optional field follows the same rule: null or blank keeps both label and value
        // hidden. Locality is the only value that is trimmed before display.
        if (!crowdsourcedIncident.locality.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.localityValue).text = crowdsourcedIncident.locality?.trim()
            view.findViewById<TextView>(R.id.localityValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.localityLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.uncertainty.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.uncertaintyValue).text = crowdsourcedIncident.uncertainty
            view.findViewById<TextView>(R.id.uncertaintyValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.uncertaintyLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.source.isNullOrBlank()) {
            // The match is exact and case-sensitive. For example, "web_camera" shows as "Web
            // camera", but "Web_Camera" falls to else and is shown raw. The !! cannot throw here,
            // because the guard above already excluded null.
            val source: String = when (crowdsourcedIncident.source) {
                "social_media" -> "Social media"
                "agency_website" -> "Agency website"
                "news" -> "News"
                "other" -> "Other"
                "radio" -> "Radio"
                "web_camera" -> "Web camera"
                "on_scene" -> "On scene"
                else -> crowdsourcedIncident.source!!
            }
            view.findViewById<TextView>(R.id.sourceValue).text = source
            view.findViewById<TextView>(R.id.sourceValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.sourceLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.sourceOther.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.sourceOtherValue).text = crowdsourcedIncident.sourceOther
            view.findViewById<TextView>(R.id.sourceOtherValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.sourceOtherLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.description.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.descriptionValue).text = crowdsourcedIncident.description
            view.findViewById<TextView>(R.id.descriptionValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.descriptionLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.url.isNullOrBlank()) {
            // Only the value view is revealed for the URL; this block toggles no label.
            view.findViewById<TextView>(R.id.urlValue).asWebLink(crowdsourcedIncident.url!!)
            view.findViewById<TextView>(R.id.urlValue).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.agency.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.agencyValue).text = crowdsourcedIncident.agency
            view.findViewById<TextView>(R.id.agencyValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.agencyLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.website.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.websiteValue).text = crowdsourcedIncident.website
            view.findViewById<TextView>(R.id.websiteValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.websiteLabel).visibility = TextView.VISIBLE
        }
        // Unlike source, an "unknown" value in any letter case hides the row completely. Other
        // values are mapped case-sensitively: "rapid" becomes "Rapid", while "RAPID" is shown
        // unchanged.
        if (!crowdsourcedIncident.spread.isNullOrBlank() && !crowdsourcedIncident.spread.equals("unknown", ignoreCase = true)) {
            val spread: String = when (crowdsourcedIncident.spread) {
                "moderate" -> "Moderate"
                "unknown" -> "Unknown"
                "slow" -> "Slow"
                "rapid" -> "Rapid"
                else -> crowdsourcedIncident.spread!!
            }
            view.findViewById<TextView>(R.id.spreadValue).text = spread
            view.findViewById<TextView>(R.id.spreadValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.spreadLabel).visibility = TextView.VISIBLE
        }
        // Follows the same unknown-hiding and exact-match mapping as spread. For example,
        // "northwest" becomes "Northwest", and a value such as "NW" is shown raw.
        if (!crowdsourcedIncident.direction.isNullOrBlank() && !crowdsourcedIncident.direction.equals("unknown", ignoreCase = true)) {
            val direction: String = when (crowdsourcedIncident.direction) {
                "southeast" -> "Southeast"
                "southwest" -> "Southwest"
                "east" -> "East"
                "west" -> "West"
                "north" -> "North"
                "south" -> "South"
                "northeast" -> "Northeast"
                "northwest" -> "Northwest"
                else -> crowdsourcedIncident.direction!!
            }
            view.findViewById<TextView>(R.id.directionValue).text = direction
            view.findViewById<TextView>(R.id.directionValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.directionLabel).visibility = TextView.VISIBLE
        }
        // Fuel follows the same pattern: "unknown" in any case hides the row, listed codes are
        // capitalised, and anything else appears as received.
        if (!crowdsourcedIncident.fuel.isNullOrBlank() && !crowdsourcedIncident.fuel.equals("unknown", ignoreCase = true)) {
            val fuel: String = when (crowdsourcedIncident.fuel) {
                "alpine" -> "Alpine"
                "forest" -> "Forest"
                "developed" -> "Developed"
                "grass" -> "Grass"
                "scrub" -> "Scrub"
                else -> crowdsourcedIncident.fuel!!
            }
            view.findViewById<TextView>(R.id.fuelValue).text = fuel
            view.findViewById<TextView>(R.id.fuelValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.fuelLabel).visibility = TextView.VISIBLE
        }
        // For example, "forward_progress_stopped" becomes "Forward progress stopped", and
        // "unknown" in any case hides the status row.
        if (!crowdsourcedIncident.status.isNullOrBlank() && !crowdsourcedIncident.status.equals("unknown", ignoreCase = true)) {
            val status: String = when (crowdsourcedIncident.status) {
                "forward_progress_stopped" -> "Forward progress stopped"
                "active" -> "Active"
                "contained" -> "Contained"
                else -> crowdsourcedIncident.status!!
            }
            view.findViewById<TextView>(R.id.statusValue).text = status
            view.findViewById<TextView>(R.id.statusValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.statusLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.comments.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.commentsValue).text = crowdsourcedIncident.comments
            view.findViewById<TextView>(R.id.commentsValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.commentsLabel).visibility = TextView.VISIBLE
        }
        // A zero timestamp is treated as absent, the same as null. Values are epoch milliseconds
        // formatted in the device's locale and time zone.
        if (crowdsourcedIncident.creationDate != null && crowdsourcedIncident.creationDate != 0L) {
            view.findViewById<TextView>(R.id.creationDateValue).text = formatAsLocalDateAndTime(crowdsourcedIncident.creationDate!!)
            view.findViewById<TextView>(R.id.creationDateValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.creationDateLabel).visibility = TextView.VISIBLE
        }
        // A missing date counts as 0, as above: a missing editDate hides the row, and a missing or
        // 0 creationDate with any later editDate shows the edit date alone.
        if ((crowdsourcedIncident.editDate ?: 0L) > (crowdsourcedIncident.creationDate ?: 0L)) {
            view.findViewById<TextView>(R.id.editDateValue).text = formatAsLocalDateAndTime(crowdsourcedIncident.editDate!!)
            view.findViewById<TextView>(R.id.editDateValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.editDateLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.camera.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.cameraValue).text = crowdsourcedIncident.camera
            view.findViewById<TextView>(R.id.cameraValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.cameraLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.radio.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.radioValue).text = crowdsourcedIncident.radio
            view.findViewById<TextView>(R.id.radioValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.radioLabel).visibility = TextView.VISIBLE
        }
        // The gacc value is shown exactly as received; the only filtering is blank or "unknown" in
        // any case.
        if (!crowdsourcedIncident.gacc.isNullOrBlank() && !crowdsourcedIncident.gacc.equals("unknown", ignoreCase = true)) {
            view.findViewById<TextView>(R.id.gaccValue).text = crowdsourcedIncident.gacc
            view.findViewById<TextView>(R.id.gaccValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.gaccLabel).visibility = TextView.VISIBLE
        }
        if (!crowdsourcedIncident.evacUrl.isNullOrBlank()) {
            // The evacuation URL is set as plain text, so unlike the attachment rows it gets no
            // click handler here.
            view.findViewById<TextView>(R.id.evacUrlValue).text = crowdsourcedIncident.evacUrl
            view.findViewById<TextView>(R.id.evacUrlValue).visibility = TextView.VISIBLE
            view.findViewById<TextView>(R.id.evacUrlLabel).visibility = TextView.VISIBLE
        }
        // For example, a name of null, blank or "Unknown" gives "Crowdsourced report", and "Ridge
        // Fire" gives "Crowdsourced report: Ridge Fire". The name is not trimmed.
        view.findViewById<TextView>(R.id.title).text =
            if (crowdsourcedIncident.name.isNullOrBlank() || crowdsourcedIncident.name.equals("unknown", ignoreCase = true)) "Crowdsourced report" else "Crowdsourced report: " + crowdsourcedIncident.name
        // A new PopupMenu is built on every tap, anchored to the button. Every action requires
        // latitude and longitude to be non-null: the !! throws when a null coordinate's item is
        // chosen, not when the dialog opens.
        view.findViewById<ImageView>(R.id.moreButton).setOnClickListener {
            val popupMenu = PopupMenu(view.context, view.findViewById<ImageView>(R.id.moreButton))
            // Returns true for the four handled item ids to mark the click as consumed, and false
            // for any other id.
            popupMenu.setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.popup_weather -> {
                        SecondaryActionsHelper.onWeatherForecastChosen(
                            view.context,
                            crowdsourcedIncident.latitude!!,
                            crowdsourcedIncident.longitude!!
                        )
                        true
                    }
                    R.id.popup_wind -> {
                        SecondaryActionsHelper.onWindChosen(
                            view.context,
                            crowdsourcedIncident.latitude!!,
                            crowdsourcedIncident.longitude!!
                        )
                        true
                    }
                    R.id.popup_flightradar -> {
                        SecondaryActionsHelper.onFlightRadarChosen(
                            view.context,
                            crowdsourcedIncident.latitude!!,
                            crowdsourcedIncident.longitude!!
                        )
                        true
                    }
                    R.id.popup_coordinates -> {
                        SecondaryActionsHelper.onCoordinatesChosen(
                            view.context,
                            crowdsourcedIncident.latitude!!,
                            crowdsourcedIncident.longitude!!
                        )
                        true
                    }
                    else -> false
                }
            }
            // Inflating after the listener is set is fine, because nothing can be clicked until
            // show() runs on the next line.
            popupMenu.menuInflater.inflate(R.menu.popup, popupMenu.menu)
            popupMenu.show()
        }
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    /**
     * Formats an epoch-millisecond value as a SHORT-style date. Its pattern and ordering depend on
     * the default locale.
     */
    private fun formatAsLocalDate(epochTime: Long): String {
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
        // Sets the zone from the default at call time, so the output follows the device's current
        // zone rather than UTC.
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(epochTime)
    }

    /**
     * Uses the same approach as formatAsLocalDate but adds a SHORT time. Both the date and time
     * patterns depend on the default locale.
     */
    private fun formatAsLocalDateAndTime(epochTime: Long): String {
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat.format(epochTime)
    }

    /**
     * Uri.parse does not validate the string, so a malformed URL reaches startActivity. Only the
     * case with no handling app is caught, and it shows a short toast instead of crashing.
     */
    internal fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.error_could_not_open_view_intent, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * These Bundle keys are private, so newInstance writes them and onCreateDialog is the only
         * place that reads them back.
         */
        private const val DISTANCE_TAG = "distance"
        private const val CROWDSOURCED_INCIDENT_TAG = "crowdsourcedIncident"
        /**
         * TAG is used here as the log tag for attachment failures.
         */
        val TAG = "CrowdsourcedInfoDialogFragment"
        /**
         * Arguments are set here instead of through a constructor, because the framework recreates
         * fragments with the no-argument constructor and restores their arguments. A blank
         * distance hides the distance row.
         */
        fun newInstance(crowdsourcedIncident: CrowdsourcedInfoRequest.CrowdsourcedIncident, distance: String): CrowdsourcedInfoDialogFragment {
            val args = Bundle()
            args.putSerializable(CrowdsourcedInfoDialogFragment.CROWDSOURCED_INCIDENT_TAG, crowdsourcedIncident)
            args.putSerializable(CrowdsourcedInfoDialogFragment.DISTANCE_TAG, distance)
            val fragment = CrowdsourcedInfoDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
