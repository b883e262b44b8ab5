/*
 * Receives the outcome of the fire weather areas request. On success it stores the result through
 * Preferences, and on failure it only logs. Either way it marks the request finished before asking
 * DataRetriever to check whether all retrieval is done.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

class FireWeatherAreasRetrievalListener(private val context: Context) :
    FireWeatherAreasRequest.FireWeatherAreaListener {
    override fun onFireWeatherAreaDownloadSucceeded(fireWeatherList: FireWeatherAreasRequest.FireConditionsInfo) {
        DataRetriever.isFireWeatherAreasRequestFinished = true
        Preferences.setFireConditionsInfo(context, fireWeatherList)
        DataRetriever.checkDataRetrieval(context)
    }

    override fun onFireWeatherAreaDownloadFailed() {
        DataRetriever.isFireWeatherAreasRequestFinished = true
        Log.e(DataRetriever.TAG, "Fire weather data download failed")
        DataRetriever.checkDataRetrieval(context)
    }
}
