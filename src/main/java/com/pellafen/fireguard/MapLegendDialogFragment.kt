/*
 * Shows the map legend layout in an alert dialog whose OK button closes it.
 */
package com.pellafen.fireguard

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MapLegendDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! needs the fragment to be attached, and dismissAllowingStateLoss keeps a tap
        // made after state saving from throwing.
        return AlertDialog.Builder(activity!!)
                .setView(R.layout.dialog_map_legend)
                .setTitle(R.string.map_orientation_viewing_title)
                .setPositiveButton(R.string.button_label_ok) { _, _ -> dismissAllowingStateLoss() }
                .create()
    }

    companion object {
        fun newInstance(): MapLegendDialogFragment {
            return MapLegendDialogFragment()
        }
    }
}
