/*
 * Shows the benefits of upgrading in a dialog built from a layout. An optional price set before
 * showing is worked into the sixth benefit line. The upgrade button hands off to the host's
 * removeAds, so the host activity must be an AdsActivity.
 */
package com.pellafen.fireguard

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pellafen.shared.AdsActivity

class UpgradeBenefitsDialogFragment : DialogFragment() {

    /**
     * This is a plain field, not kept in arguments or saved state. A fragment the system recreates
     * therefore sees null and keeps the layout's default text.
     */
    var price: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_upgrade_benefits, null)
        // A null, empty or whitespace-only price leaves the default text in place.
        if (price?.isNotBlank() == true) {
            view.findViewById<TextView>(R.id.upgrade_benefits_part_six).text =
                    getString(R.string.benefits_of_upgrading_part_six_with_price, price)
        }

        return AlertDialog.Builder(activity as Context)
                .setView(view)
                .setNegativeButton(R.string.button_label_cancel) { _, _ -> dismissAllowingStateLoss() }
                .setPositiveButton(R.string.button_label_upgrade) { _, _ ->
                    (activity as AdsActivity).removeAds()
                }
                .create()
    }

    companion object {
        fun newInstance(): UpgradeBenefitsDialogFragment {
            return UpgradeBenefitsDialogFragment()
        }
    }
}
