/*
 * Shows a dialog saying no hotspot results were found. It inflates a layout and fills its
 * explanation text with EditActivity.maxNumHotspotsToShow and the number 1500.
 */
package com.pellafen.fireguard

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class NoResultsDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): NoResultsDialogFragment {
            return NoResultsDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated with no parent, so it is attached only through setView below.
        val alertDialogLayout = activity
                ?.layoutInflater
                ?.inflate(R.layout.dialog_explain_results, null)
            alertDialogLayout
                ?.findViewById<TextView>(R.id.hotspot_counts_explanation)
                 ?.text = getString(R.string.dialog_text_no_results_further_info_third,
                     EditActivity.maxNumHotspotsToShow, 1500)
        val builder = AlertDialog
                .Builder(activity as Context)
            builder.setView(alertDialogLayout)
                    .setTitle(R.string.dialog_header_results_further_info)
                    .setPositiveButton(R.string.button_label_ok) { _, _ -> dismissAllowingStateLoss() }
        return builder.create()
    }
}
