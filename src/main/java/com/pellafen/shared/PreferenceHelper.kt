/*
 * Wraps one private SharedPreferences file with typed getters and setters for AppRate's install
 * date, launch count and remind date. Every call opens the file by its name. Setters write with
 * apply, so the new value is readable at once while the disk write happens later.
 */
package com.pellafen.shared

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the values AppRate counts in its own preferences file. A missing date reads as 0.
 */
internal object PreferenceHelper {
    private const val PREF_FILE_NAME = "app_rate_pref_file"
    private const val PREF_KEY_INSTALL_DATE = "app_rate_install_date"
    private const val PREF_KEY_LAUNCH_TIMES = "app_rate_launch_times"
    private const val PREF_KEY_REMIND_DATE = "app_rate_remind_date"

    /**
     * MODE_PRIVATE limits the file to this app. Every accessor goes through here, so all values
     * land in the same file.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getInstallDate(context: Context): Long {
        return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0)
    }

    fun setInstallDate(context: Context, installDate: Long) {
        getPreferences(context).edit().putLong(PREF_KEY_INSTALL_DATE, installDate).apply()
    }

    /**
     * A missing launch count also reads as 0, so a fresh install starts counting from zero.
     */
    fun getLaunchTimes(context: Context): Int {
        return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0)
    }

    fun setLaunchTimes(context: Context, launchTimes: Int) {
        getPreferences(context).edit().putInt(PREF_KEY_LAUNCH_TIMES, launchTimes).apply()
    }

    fun getRemindDate(context: Context): Long {
        return getPreferences(context).getLong(PREF_KEY_REMIND_DATE, 0)
    }

    fun setRemindDate(context: Context, remindDate: Long) {
        getPreferences(context).edit().putLong(PREF_KEY_REMIND_DATE, remindDate).apply()
    }
}
