/*
 * Keeps one periodic background job, under a fixed ID, in line with the auto-update preferences by
 * scheduling, replacing or cancelling it. The settings read from Preferences are the enabled flag,
 * the Wi-Fi requirement, updates per day and the charging requirement. They are compared with the
 * pending job, which is only cancelled and rebuilt when its network type, interval or charging
 * requirement differs, so repeated calls to scheduleAllJobs leave an unchanged job alone. The job
 * is persisted and also waits for the device to be idle.
 */
package com.pellafen.fireguard

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit

object JobCreator {
    private const val DATA_RETRIEVAL_JOB_ID = 6576284
    private val TAG = JobCreator::class.java.simpleName

    fun scheduleAllJobs(context: Context) {
        scheduleDataRetrievalJob(context)
    }

    private fun scheduleDataRetrievalJob(context: Context) {
        val isEnabled = Preferences.isAutoUpdateEnabled(context)
        // With auto-update on but no monitored areas, this returns before touching the scheduler,
        // so a job that is already pending is neither replaced nor cancelled.
        if (isEnabled && !MonitoredAreas.isAtLeastOneDefined(context)) {
            Log.d(TAG, "Not scheduling data job. No map areas defined.")
            return
        }

        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val pendingJob = jobScheduler.allPendingJobs.find { it.id == DATA_RETRIEVAL_JOB_ID }
        val hasExistingPendingJob = pendingJob != null
        Log.d(TAG, "allPendingJobs size=${jobScheduler.allPendingJobs.size}, hasExistingPendingJob=$hasExistingPendingJob")

        if (isEnabled) {
            val networkString: String
            val networkType: Int
            if (Preferences.getIsWifiRequiredForUpdate(context)) {
                networkString = "unmetered"
                networkType = JobInfo.NETWORK_TYPE_UNMETERED
            } else {
                networkString = "any"
                networkType = JobInfo.NETWORK_TYPE_ANY
            }

            val updatesPerDay = Preferences.getUpdateFrequency(context)
            // Long division truncates and needs a positive count: 4 updates/day give 21,600,000 ms
            // (6 h), 7/day give 12,342,857 ms, and a count of zero throws ArithmeticException.
            val intervalMillis = TimeUnit.DAYS.toMillis(1) / updatesPerDay
            val isChargingRequired = Preferences.getIsChargingRequiredForUpdate(context)
            // Rescheduling is skipped only when all three settings match the pending job.
            if (hasExistingPendingJob &&
                    pendingJob!!.networkType == networkType &&
                    pendingJob.intervalMillis == intervalMillis &&
                    pendingJob.isRequireCharging == isChargingRequired) {
                Log.d(TAG, "Auto-update is active. Network required: $networkString Charging required: $isChargingRequired $updatesPerDay/day")
                return
            }

            val componentName = ComponentName(context, DataRetrievalService::class.java.name)
            val jobBuilder = JobInfo.Builder(DATA_RETRIEVAL_JOB_ID, componentName)
                    .setRequiredNetworkType(networkType)
                    .setRequiresDeviceIdle(true)
                    .setPeriodic(intervalMillis)
                    .setRequiresCharging(isChargingRequired)
                    .setPersisted(true)
            
            // The pending definition under the same ID differs from the new one, so it is dropped
            // before the new one is scheduled.
            jobScheduler.cancel(DATA_RETRIEVAL_JOB_ID)

            if (isEnabled) {
                jobScheduler.schedule(jobBuilder.build())
                Log.d(TAG, "Auto-update scheduled. Network required: $networkString. Charging required: $isChargingRequired. $updatesPerDay/day")
            } else {
                Log.d(TAG, "Auto-update off; not scheduling update job")
            }
        } else {
            // Disabling when nothing is pending only logs.
            if (hasExistingPendingJob) {
                jobScheduler.cancel(DATA_RETRIEVAL_JOB_ID)
                Log.d(TAG, "Auto-update canceled.")
            } else {
                Log.d(TAG, "Auto-update is off.")
            }
        }
    }
}
