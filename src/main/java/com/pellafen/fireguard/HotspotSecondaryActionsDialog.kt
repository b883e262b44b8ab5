package com.pellafen.fireguard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

/**
 * Dialog for choosing various ways to interact with the hotspot location.
 */
class HotspotSecondaryActionsDialog : DialogFragment() {

    var listener: InfoWindowDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Get data from arguments bundle
        val isInUsa = arguments?.getSerializable(IS_IN_USA_TAG) as Boolean
        // Remove the dialog title
        // Called before the content view is inflated, as window features must be requested before
        // content is added.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflate and set the layout for the dialog
        val view: View = layoutInflater.inflate(R.layout.dialog_hotspot_secondary_actions, container, true)
        // Set up the View button
        view.findViewById<View>(R.id.viewButton).setOnClickListener {
            // Throws if no listener was set before the user taps a button; the listener is not
            // restored when the fragment is recreated.
            listener!!.onViewCoordinatesChosen()
        }

        // Set up the Flight Radar button
        val flightRadarButton: View = view.findViewById(R.id.flightRadarButton)
        flightRadarButton.setOnClickListener { listener!!.onFlightRadarChosen() }
        flightRadarButton.setVisibility(View.VISIBLE)

        // Show Weather Forecast button only if hotspot is in the United States
        if (isInUsa) {
            // The button keeps its layout default visibility unless the hotspot is in the USA.
            val weatherForecastButton: View = view.findViewById(R.id.weatherForecastButton)
            weatherForecastButton.setOnClickListener { listener!!.onWeatherForecastChosen() }
            weatherForecastButton.setVisibility(View.VISIBLE)
        }
        // Set up the Wind button
        view.findViewById<View>(R.id.windButton).setOnClickListener {
            listener!!.onWindChosen()
        }
        return view
    }

    /**
     * Allows the calling activity to handle the chosen action.
     */
    interface InfoWindowDialogListener {
        fun onViewCoordinatesChosen()
        fun onFlightRadarChosen()
        fun onWeatherForecastChosen()
        fun onWindChosen()
    }

    companion object {
        private const val IS_IN_USA_TAG = "isInUsa"

        /**
         * Always use this factory so the isInUsa argument is present for onCreateView.
         */
        fun newInstance(isInUsa: Boolean): HotspotSecondaryActionsDialog {
            val bundle = Bundle()
            bundle.putSerializable(IS_IN_USA_TAG, isInUsa)
            val dialog = HotspotSecondaryActionsDialog()
            dialog.setArguments(bundle)
            return dialog
        }
    }
}
