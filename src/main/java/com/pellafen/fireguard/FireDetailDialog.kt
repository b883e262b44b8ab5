/*
 * Shows one fire's details in an alert dialog. newInstance puts the Fire into the fragment's
 * argument bundle, onCreate reads it back into the fire field, and onCreateDialog inflates the
 * layout and fills it. A row's label and value are made visible only when the field holds a usable
 * value: a nonzero date, positive acres or personnel, or non-blank text. Otherwise the row keeps
 * whatever visibility the layout gives it.
 */
package com.pellafen.fireguard

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class FireDetailDialog : DialogFragment() {

    /**
     * Set in onCreate, which the fragment runs before onCreateDialog, so the dialog-building code
     * can read it directly.
     */
    private lateinit var fire: FireInfoRequest.Fire

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast is to a non-null type, so a missing or wrong "fire" argument throws here;
        // create the dialog through newInstance so the argument is always present.
        fire = arguments?.getSerializable(FIRE_TAG) as FireInfoRequest.Fire
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog below hosts the view through setView.
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_nifc_fire_info, null)

        // Format dates according to locale
        fun formatTimestamp(time: Long): String {
            // The time is in epoch milliseconds. It is shown in the short date and time style of
            // the default locale, and a new formatter is made on each call.
            return DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()
            ).format(Date(time))
        }

        // Perimeter date
        if (fire.perimeterDate != 0L) {
            // Zero means no date here, so a zero timestamp leaves this row as the layout defines
            // it.
            view.findViewById<TextView>(R.id.dialogPerimeterDateValue).text = formatTimestamp(fire.perimeterDate)
            view.findViewById<TextView>(R.id.dialogPerimeterDateValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogPerimeterDateLabel).visibility = View.VISIBLE
        }

        // Create date
        if (fire.createDate != 0L) {
            view.findViewById<TextView>(R.id.dialogCreateDateValue).text = formatTimestamp(fire.createDate)
            view.findViewById<TextView>(R.id.dialogCreateDateValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogCreateDateLabel).visibility = View.VISIBLE
        }

        // Current date
        if (fire.dateCurrent != 0L) {
            view.findViewById<TextView>(R.id.dialogCurrentDateValue).text = formatTimestamp(fire.dateCurrent)
            view.findViewById<TextView>(R.id.dialogCurrentDateValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogCurrentDateLabel).visibility = View.VISIBLE
        }

        // Size
        if (fire.acres > 0.0) {
            // The acre figure is turned into display text by MeasurementHelper, which is given the
            // view's context.
            view.findViewById<TextView>(R.id.dialogAcresValue).text =
                MeasurementHelper.getAreaMeasurementFromAcres(view.context, fire.acres)
            view.findViewById<TextView>(R.id.dialogAcresValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogAcresLabel).visibility = View.VISIBLE
        }

        // Personnel count
        val personnel = fire.personnel?.toIntOrNull()
        // toIntOrNull gives null for text such as "12a" or a number beyond Int range, so that
        // value and "0" both leave the row as the layout defines it.
        if (personnel != null && personnel > 0) {
            view.findViewById<TextView>(R.id.dialogPersonnelValue).text = "$personnel"
            view.findViewById<TextView>(R.id.dialogPersonnelValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogPersonnelLabel).visibility = View.VISIBLE
        }

        // Map method
        if (fire.mapMethod.isNotBlank()) {
            view.findViewById<TextView>(R.id.dialogMapMethodValue).text = fire.mapMethod
            view.findViewById<TextView>(R.id.dialogMapMethodValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogMapMethodLabel).visibility = View.VISIBLE
        }

        // Cause
        if (fire.cause.isNotBlank()) {
            view.findViewById<TextView>(R.id.dialogCauseValue).text = fire.cause
            view.findViewById<TextView>(R.id.dialogCauseValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogCauseLabel).visibility = View.VISIBLE
        }

        // Fire behavior
        if (fire.behavior.isNotBlank()) {
            // Values are joined as behavior, then ": ", then the others split by ", ", skipping
            // repeats of earlier ones. For example, "Active", "Running", "Running", "Spotting"
            // gives "Active: Running, Spotting". If behavior1 is blank, the result is "Active, X"
            // with no colon.
            var text = fire.behavior
            if (fire.behavior1.isNotBlank()) {
                text = "$text: ${fire.behavior1}"
            }
            if (fire.behavior2.isNotBlank() && fire.behavior2 != fire.behavior1) {
                text = "$text, ${fire.behavior2}"
            }
            if (fire.behavior3.isNotBlank() && fire.behavior3 != fire.behavior2
                && fire.behavior3 != fire.behavior1
            ) {
                text = "$text, ${fire.behavior3}"
            }
            view.findViewById<TextView>(R.id.dialogBehaviorValue).text = text
            view.findViewById<TextView>(R.id.dialogBehaviorValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogBehaviorLabel).visibility = View.VISIBLE
        }

        // Fuel models
        if (!fire.primaryFuelModel.isNullOrBlank()) {
            // If the secondary model is present, it is appended after a comma, as in "TL3, GR2".
            var text = fire.primaryFuelModel
            if (!fire.secondaryFuelModel.isNullOrBlank()) {
                text += ", ${fire.secondaryFuelModel}"
            }
            view.findViewById<TextView>(R.id.dialogFuelModelValue).text = text
            view.findViewById<TextView>(R.id.dialogFuelModelValue).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dialogFuelModelLabel).visibility = View.VISIBLE
        }

        // A blank fire name gives an empty dialog title.
        val name = if (fire.fireName.isNotBlank()) {
            fire.fireName
        } else {
            ""
        }

        // The OK button has no listener, so pressing it only dismisses the dialog.
        return AlertDialog.Builder(context)
            .setView(view).setTitle(name)
            .setPositiveButton(R.string.button_label_ok, null)
            .create()
    }

    companion object {
        private const val FIRE_TAG = "fire"

        /**
         * The Fire travels through the fragment arguments as a Serializable, so it is read back
         * again when the fragment is recreated.
         */
        fun newInstance(fire: FireInfoRequest.Fire): FireDetailDialog {
            val bundle = Bundle()
            return FireDetailDialog().apply {
                arguments = bundle.apply {
                    putSerializable(FIRE_TAG, fire)
                }
            }
        }
    }
}
