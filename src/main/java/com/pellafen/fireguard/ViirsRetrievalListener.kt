/*
 * The listener for the VIIRS step: when it finishes, it sets DataRetriever's flag and asks for the
 * overall completion check.
 */
package com.pellafen.fireguard

import android.content.Context

/**
 * Marks the VIIRS step finished and lets DataRetriever check whether every request is done.
 */
class ViirsRetrievalListener(private val context: Context) :
    DataRetriever.DataRetrievalListener {
    override fun onFinished() {
        // The flag is set before the check, so the check sees this step as done.
        DataRetriever.isViirsFinished = true
        DataRetriever.checkDataRetrieval(context)
    }
}
