/*
 * Stores the downloaded smoke data, or logs a failure, and in both cases marks the smoke request
 * finished and asks DataRetriever to check whether the whole retrieval is done.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

/**
 * Listener for the smoke download; success and failure both mark the request finished so
 * checkDataRetrieval is never left waiting on it.
 */
class SmokeInfoRetrievalListener(private val context: Context) :
    SmokeInfoRequest.SmokeInfoListener {
    override fun onSmokeInfoDownloadSucceeded(smokeInfo: SmokeInfoRequest.SmokeInfo) {
        // On success the data is stored through Preferences; after a failure, whatever was stored
        // before stays.
        Preferences.setSmokeInfo(context, smokeInfo)
        // The flag is set after the info is saved, so checkDataRetrieval sees the stored data once
        // it counts this request done.
        DataRetriever.isSmokeDataRequestFinished = true
        DataRetriever.checkDataRetrieval(context)
    }

    override fun onSmokeInfoDownloadFailed() {
        // The error is logged under DataRetriever's tag, so retrieval messages appear together.
        Log.e(DataRetriever.TAG, "Smoke KML data download failed")
        DataRetriever.isSmokeDataRequestFinished = true
        DataRetriever.checkDataRetrieval(context)
    }
}
