/*
 * Displays one incident in an alert dialog. newInstance stores the incident in the fragment's
 * arguments, and onCreateDialog reads it back, inflates the layout, and fills the published time,
 * description, link and title. Each of these sections is filled and made visible only when its
 * value is not blank. The published text goes through parseDate and then formatAsLocalTime, and is
 * shown raw when parsing yields 0. A popup menu on the more button hands the incident's
 * coordinates to one of four SecondaryActionsHelper actions.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Instances must come from newInstance, because onCreateDialog casts the incident argument to a
 * non-null type.
 */
class InciwebIncidentDetailDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments bundle survives fragment recreation, so the incident is read from it again
        // each time the dialog is rebuilt, and the cast fails if no incident was stored.
        val incident = arguments?.getSerializable(INCIDENT_TAG) as InciwebInfoRequest.Incident

        // Build the dialog view
        val view = requireActivity().layoutInflater.inflate(
            R.layout.dialog_inciweb_incident_info,
            null
        ).apply {
            // Show published time as the device's local time
            incident.published?.takeIf { it.isNotBlank() }?.let {
                // parseDate returns 0 for text it cannot parse, so 0 marks failure here and the
                // published string is shown unchanged.
                val epochTime = parseDate(it)
                val formattedTime = if (epochTime != 0L) {
                    formatAsLocalTime(epochTime)
                } else {
                    incident.published
                }
                findViewById<TextView>(R.id.incidentPublishedValue).text = formattedTime
                findViewById<TextView>(R.id.incidentPublishedValue).visibility = View.VISIBLE
                findViewById<TextView>(R.id.incidentPublishedLabel).visibility = View.VISIBLE
            }

            // Show description as formatted text
            incident.description?.takeIf { it.isNotBlank() }?.let {
                val spanned = Html.fromHtml(incident.description, Html.FROM_HTML_MODE_LEGACY)
                // Turning the Spanned back into a String drops the markup, then each space
                // followed by more whitespace becomes a paragraph break, so "Fire. \n Crews"
                // becomes "Fire.\n\nCrews".
                val description = spanned.toString().trim().replace(" \\s+".toRegex(), "\n\n")
                // Text that ends in neither a period nor an ellipsis gets an ellipsis appended.
                val ending = if (description.endsWith(".") || description.endsWith("\u2026")) "" else "\u2026"
                findViewById<TextView>(R.id.incidentDescriptionValue).text = description + ending
                findViewById<TextView>(R.id.incidentDescriptionValue).visibility = View.VISIBLE
                findViewById<TextView>(R.id.incidentDescriptionLabel).visibility = View.VISIBLE
            }

            // Show URL as link
            if (!incident.link.isNullOrBlank()) {
                // The link takes precedence, and the guid is shown as plain text only when there
                // is no link.
                findViewById<TextView>(R.id.incidentUrlValue).asWebLink(incident.link!!)
                findViewById<TextView>(R.id.incidentUrlValue).visibility = View.VISIBLE
            } else if (!incident.guid.isNullOrBlank()) {
                findViewById<TextView>(R.id.incidentUrlValue).text = incident.guid
                findViewById<TextView>(R.id.incidentUrlValue).visibility = View.VISIBLE
            }

            // Show title
            if (!incident.title.isNullOrBlank()) {
                findViewById<TextView>(R.id.title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.title).text = incident.title
            }

            // Show the "more" menu with additional actions
            findViewById<ImageView>(R.id.moreButton).setOnClickListener {
                PopupMenu(
                    context,
                    findViewById(R.id.moreButton)
                ).apply {
                    // Each item passes the latitude and longitude, which are stored as strings, to
                    // a SecondaryActionsHelper action; returning true marks the click as handled,
                    // and any other id returns false.
                    setOnMenuItemClickListener { item ->
                        when (item?.itemId) {
                            R.id.popup_coordinates -> {
                                SecondaryActionsHelper.onCoordinatesChosen(
                                    context,
                                    incident.lat!!.toDouble(),
                                    incident.long!!.toDouble()
                                )
                                true
                            }
                            R.id.popup_flightradar -> {
                                SecondaryActionsHelper.onFlightRadarChosen(
                                    context,
                                    incident.lat!!.toDouble(),
                                    incident.long!!.toDouble()
                                )
                                true
                            }
                            R.id.popup_weather -> {
                                SecondaryActionsHelper.onWeatherForecastChosen(
                                    context,
                                    incident.lat!!.toDouble(),
                                    incident.long!!.toDouble()
                                )
                                true
                            }
                            R.id.popup_wind -> {
                                SecondaryActionsHelper.onWindChosen(
                                    context,
                                    incident.lat!!.toDouble(),
                                    incident.long!!.toDouble()
                                )
                                true
                            }
                            else -> false
                        }
                    }

                    // The items are inflated before show(), so the popup has content when it
                    // opens.
                    menuInflater.inflate(R.menu.popup, menu)
                }.show()
            }
        }

        // Pair the view with a dialog
        return AlertDialog.Builder(this.context)
            .setView(view)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    private fun parseDate(date: String): Long {
        // Expects an RFC 822 style timestamp that uses English day and month abbreviations (hence
        // Locale.US) and ends in a numeric zone offset such as -0700.
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.US)

        return try {
            // A null result from parse and a ParseException both give 0, which the caller treats
            // as failure.
            formatter.parse(date)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }

    private fun formatAsLocalTime(epochTime: Long): String {
        // Uses short date and time styles in the device locale, and sets the device time zone
        // explicitly so the instant is rendered as local time.
        val formatter =
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.getDefault()
            )
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(epochTime)
    }

    companion object {

        private const val INCIDENT_TAG = "incident"

        /**
         * The incident travels in the arguments bundle rather than a constructor parameter,
         * because the framework recreates fragments with the no-argument constructor; this
         * requires Incident to be Serializable.
         */
        fun newInstance(incident: InciwebInfoRequest.Incident): InciwebIncidentDetailDialog {
            val args = Bundle()
            args.putSerializable(INCIDENT_TAG, incident)

            val dialog = InciwebIncidentDetailDialog()
            dialog.arguments = args

            return dialog
        }
    }
}
