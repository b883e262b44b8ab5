/*
 * Runs fire data retrieval as a scheduled job. onStartJob keeps the job parameters and rejects a
 * request made within one minute of the last recorded attempt. Otherwise it hands off to
 * DataRetrievalHelper, whose callback doOnFinished tells the scheduler the job is done and asks
 * for a retry only when the status is ATTEMPT_FAILED. onStopJob clears the in-progress flag and
 * asks for rescheduling.
 */
package com.pellafen.fireguard

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import java.util.Date
import java.util.concurrent.TimeUnit

class DataRetrievalService : JobService() {

    private var mJobParameters: JobParameters? = null

    private fun doOnFinished(result: ResultChecker.Result) {
        if (mJobParameters != null) {
            jobFinished(mJobParameters, result.status == ResultChecker.Status.ATTEMPT_FAILED)
        }
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        Log.d(TAG, "Auto-update requested.")
        mJobParameters = jobParameters

        // Check for near-duplicate update requests.
        val updateAttemptTimestamp = Preferences.getUpdateAttemptTimestamp(applicationContext)
        // An attempt stamped 30 seconds ago gives 30000 ms, under the 60000 ms limit, so the job
        // ends at once; a timestamp of zero or less skips the check.
        if (updateAttemptTimestamp > 0 &&
                Date().time - updateAttemptTimestamp < TimeUnit.MINUTES.toMillis(1)) {
            Log.d(TAG, "Rejecting duplicate update request.")
            return false
        }

        // Attempt to load fresh results
        DataRetrievalHelper.startBackgroundDataRetrieval(applicationContext, function = ::doOnFinished)
        return true // Work continues in the background
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        Log.d(TAG, "Auto-update stopped. Rescheduled.")
        Timestamps.setUpdateInProgress(false)
        return true // Reschedule if necessary
    }

    companion object {
        private val TAG = DataRetrievalService::class.java.simpleName
    }
}
