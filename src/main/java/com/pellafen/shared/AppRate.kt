/*
 * Decides whether to show a rating prompt. with() creates an instance, the setters chain to set
 * three thresholds, and monitor() records one launch, storing the install date on the first.
 * shouldShowRateDialog passes only when the stored launch count, the days since install and the
 * days since the last reminder all meet their thresholds, and a passing check stores now as the
 * reminder date. All the state it reads lives in PreferenceHelper; the instance holds only the
 * thresholds.
 */
package com.pellafen.shared

import android.app.Activity
import android.content.Context
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Decides when to ask for a rating, from the install date, the launch count and the date of the
 * last reminder, all kept by PreferenceHelper.
 */
internal class AppRate private constructor(private val context: Context) {
    /**
     * Each threshold is 0 unless set, and a 0 threshold is always met.
     */
    private var installDays = 0
    private var launchTimes = 0
    private var remindInterval = 0

    /**
     * Each setter returns this, so the configuration can be chained after with().
     */
    fun setInstallDays(installDays: Int): AppRate {
        this.installDays = installDays
        return this
    }

    fun setLaunchTimes(launchTimes: Int): AppRate {
        this.launchTimes = launchTimes
        return this
    }

    fun setRemindInterval(remindInterval: Int): AppRate {
        this.remindInterval = remindInterval
        return this
    }

    /**
     * Counts one launch, and records the install date on the first run.
     */
    fun monitor() {
        // 0 means no install date has been stored yet, so only the first monitored launch records
        // one.
        if (PreferenceHelper.getInstallDate(context) == 0L) {
            PreferenceHelper.setInstallDate(context, Date().time)
        }
        PreferenceHelper.setLaunchTimes(context, PreferenceHelper.getLaunchTimes(context) + 1)
    }

    /**
     * A true answer counts as a reminder: the next one comes after remindInterval days.
     */
    fun shouldShowRateDialog(): Boolean {
        val now = Date().time
        // The launch count must reach launchTimes, and the days since install and since the last
        // reminder must each reach their own threshold.
        val shouldShow = PreferenceHelper.getLaunchTimes(context) >= launchTimes
            && isOverDays(PreferenceHelper.getInstallDate(context), installDays, now)
            && isOverDays(PreferenceHelper.getRemindDate(context), remindInterval, now)
        if (shouldShow) {
            // Storing now restarts the reminder interval, so the prompt is not shown again until
            // remindInterval days have passed.
            PreferenceHelper.setRemindDate(context, now)
        }
        return shouldShow
    }

    private fun isOverDays(date: Long, days: Int, now: Long): Boolean {
        // toDays truncates. For example, 2.9 days since the date counts as 2, so a threshold of 3
        // is not yet met.
        return TimeUnit.MILLISECONDS.toDays(now - date) >= days
    }

    companion object {
        /**
         * The activity itself becomes the stored context.
         */
        fun with(activity: Activity): AppRate {
            return AppRate(activity)
        }
    }
}
