package com.pellafen.fireguard

import android.content.Context
import android.os.CountDownTimer
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts fire data retrieval, either right away or after a random delay of up to five minutes.
 */
object DataRetrievalHelper {
    fun startBackgroundDataRetrievalDelayed(applicationContext: Context, function: ((ResultChecker.Result) -> Unit)? = null) {
        // Picks a delay in [0, 5 minutes); for example 0 to 299999 ms.
        val delay = Random.nextLong(0, TimeUnit.MINUTES.toMillis(5))
        CoroutineScope(Job() + Dispatchers.Main).launch {
            // Interval equals the total delay, so only onFinish matters and onTick does no work.
            object : CountDownTimer(delay, delay) {
                override fun onFinish() {
                    startBackgroundDataRetrieval(applicationContext, function = function)
                }
                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }
    }

    /**
     * The listener set here is the one that receives onFinished, so the caller's callback only
     * runs once retrieval reports back.
     */
    fun startBackgroundDataRetrieval(applicationContext: Context, function: ((ResultChecker.Result) -> Unit)? = null) {
        DataRetriever.enqueueDataRetrievalRequests(applicationContext)

        // Check if the data retrieval succeeded or failed.
        DataRetriever.setListener(object : DataRetriever.DataRetrievalListener {
            override fun onFinished() {
                // The fire data attempt succeeded or failed
                val result = ResultChecker.getLastDataRetrievalStatus(applicationContext)

                // Update any outstanding hotspot distance notifications
                NotificationPoster.updateHotspotNotifications(applicationContext, result)
                // Runs even when the attempt failed, so notifications reflect the latest status.
                NotificationPoster.updateCrowdsourcedNotifications(applicationContext)

                // Report the result to the caller
                function?.invoke(result)
            }
        })
    }
}
