/*
 * Does the same for the fire weather outlook request: the finished flag is set first so that
 * checkDataRetrieval sees this request as complete, and only a successful download is stored
 * through Preferences.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

class FireWeatherOutlookRetrievalListener(private val context: Context) :
    FireWeatherOutlookRequest.FireWeatherOutlookListener {

    override fun onFireWeatherOutlookDownloadSucceeded(fireWeatherList: FireWeatherOutlookRequest.FireWeatherOutlookInfo) {
        DataRetriever.isFireWeatherOutlookRequestFinished = true
        Preferences.setFireWeatherOutlookInfo(context, fireWeatherList)
        DataRetriever.checkDataRetrieval(context)
    }

    override fun onFireWeatherOutlookDownloadFailed() {
        DataRetriever.isFireWeatherOutlookRequestFinished = true
        Log.e(DataRetriever.TAG, "Fire weather data download failed")
        DataRetriever.checkDataRetrieval(context)
    }
}
