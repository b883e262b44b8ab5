/*
 * Shows one smoke polygon's details in an alert dialog. A caller builds it through newInstance,
 * which packs the Smoke into the fragment arguments. onCreate unpacks it before onCreateDialog
 * inflates the layout, fills the time, satellite and forecast-link rows and sets the smoke name as
 * the title. A row is made visible only when its data is present, so a time that fell back to 0 or
 * blank satellite text stays hidden.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import java.text.DateFormat
import java.util.Locale

/**
 * Dialog fragment for smoke polygon information display
 */
class SmokeDetailDialog : DialogFragment() {

    companion object {
        private const val SMOKE_TAG = "smoke"

        fun newInstance(smoke: SmokeInfoRequest.Smoke): SmokeDetailDialog {
            val args = Bundle()
            // Keeping the smoke in the arguments Bundle rather than only in a field lets the
            // platform restore it when it recreates the fragment.
            args.putSerializable(SMOKE_TAG, smoke)
            val fragment = SmokeDetailDialog()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var smoke: SmokeInfoRequest.Smoke

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onCreateDialog, so the lateinit field is set by the time the views are
        // filled.
        smoke = arguments?.getSerializable(SMOKE_TAG) as SmokeInfoRequest.Smoke
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_smoke_info, null)
        // Shows a medium date plus a short time in the device locale; format receives the epoch
        // milliseconds stored on the Smoke.
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())

        // Start and end times.
        if (smoke.startTime > 0) {
            view.findViewById<TextView>(R.id.smokeDialogStartTimeValue).text =
                formatter.format(smoke.startTime)
            view.findViewById<TextView>(R.id.smokeDialogStartTimeValue).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.smokeDialogStartTimeLabel).visibility =
                View.VISIBLE
        }
        if (smoke.endTime > 0) {
            view.findViewById<TextView>(R.id.smokeDialogEndTimeValue).text =
                formatter.format(smoke.endTime)
            view.findViewById<TextView>(R.id.smokeDialogEndTimeValue).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.smokeDialogEndTimeLabel).visibility =
                View.VISIBLE
        }

        // Satellite.
        if (smoke.satellite.isNotBlank()) {
            // The two known satellite codes map to localized strings, and any other value is shown
            // exactly as parsed.
            val satelliteValue = when (smoke.satellite) {
                "GOES-EAST" ->
                    view.context.getString(R.string.hotspot_detail_info_satellite_goes_east)
                "GOES-WEST" ->
                    view.context.getString(R.string.hotspot_detail_info_satellite_goes_west)
                else -> smoke.satellite
            }
            view.findViewById<TextView>(R.id.smokeDialogSatelliteValue).text =
                satelliteValue
            view.findViewById<TextView>(R.id.smokeDialogSatelliteValue).visibility =
                View.VISIBLE
            view.findViewById<TextView>(R.id.smokeDialogSatelliteLabel).visibility =
                View.VISIBLE
        }

        // Smoke forecast URL.
        val smokeForecastUrl = FirebaseHelper.getSmokeInfoTextUrl(view.context)
        if (smokeForecastUrl.isNotBlank()) {
            // The link row is shown only when a forecast URL is available.
            view.findViewById<TextView>(R.id.smokeDialogUrlValue).asWebLink(
                smokeForecastUrl)
            view.findViewById<TextView>(R.id.smokeDialogUrlValue).visibility =
                View.VISIBLE
        }

        // Name.
        dialogBuilder.setView(view).setTitle(smoke.name)

        // Positive button.
        dialogBuilder.setPositiveButton(R.string.button_label_ok, null)
        // With a null listener the OK button just dismisses the dialog, which AlertDialog does by
        // default on a button click.
        return dialogBuilder.create()
    }
}
