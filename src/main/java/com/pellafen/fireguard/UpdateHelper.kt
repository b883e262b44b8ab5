/*
 * Decides when to ask the user to exempt the app from battery optimizations, and shows the related
 * dialogs. Each public entry point first asks PowerManager whether the package is already exempt.
 * If it is not, they all share one prompt dialog whose OK button launches the system exemption
 * request, with a fallback dialog if launching fails. The startup path adds extra gating
 * conditions. The choosing path, when already exempt, confirms that no action is needed and may
 * then request notification permission.
 */
package com.pellafen.fireguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources

object UpdateHelper {
    /**
     * Request code handed to NotificationPoster.requestNotificationPermission, so the activity's
     * permission-result callback can recognise this request.
     */
    const val NOTIFICATION_PERMISSION_REQUEST_CODE = 909

    /**
     * No extra gating here: the prompt appears whenever the app is not exempt, unlike the startup
     * variant.
     */
    fun promptUserWhenEnablingAutoUpdate(context: Context) {
        if (!isIgnoringBatteryOptimizations(context)) {
            promptUserToRequestIgnoreBatteryOptimizations(context)
        }
    }

    /**
     * All four conditions must hold, and they short-circuit in order, so the PowerManager query
     * only runs once an area is defined and auto-update is on.
     */
    fun promptUserAtStartup(context: Context) {
        if (MonitoredAreas.isAtLeastOneDefined(context) && Preferences.isAutoUpdateEnabled(context)
                && !isIgnoringBatteryOptimizations(context)
                && Preferences.isTimeForNextBatteryPrompt(context)) {
            promptUserToRequestIgnoreBatteryOptimizations(context)
        }
    }

    /**
     * Takes an Activity rather than a Context because the notification permission request in the
     * else branch needs one.
     */
    fun promptUserWhenChoosing(activity: Activity) {
        if (!isIgnoringBatteryOptimizations(activity)) {
            promptUserToRequestIgnoreBatteryOptimizations(activity)
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setIcon(AppCompatResources.getDrawable(builder.context, R.drawable.outline_file_download_done_24))
            builder.setTitle(builder.context.getString(R.string.battery_message_title_no_action_to_take))
            builder.setMessage(builder.context.getString(R.string.battery_message_no_action_to_take))
            builder.setPositiveButton(android.R.string.ok, null)
            // The permission request is tied to dismissal, so the system permission prompt follows
            // this dialog instead of appearing over it.
            builder.setOnDismissListener {
                // Runtime notification permission only exists from API 33. It is requested only
                // when not yet granted and when at least one of the two alert preferences is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationPoster.isNotificationPermissionGranted(builder.context)
                        && (Preferences.shouldAlertForHotspots(activity) || Preferences.shouldAlertForCrowdsourcedReports(activity))) {
                    NotificationPoster.requestNotificationPermission(activity, NOTIFICATION_PERMISSION_REQUEST_CODE)
                }
            }
            builder.show()
        }
    }

    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        Log.e("UpdateHelper", "isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations)
        return isIgnoringBatteryOptimizations
    }

    /**
     * show() does not block, so resetLastBatteryPrompt runs as soon as the dialog appears,
     * whichever button the user later picks.
     */
    private fun promptUserToRequestIgnoreBatteryOptimizations(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(context.getString(R.string.battery_message))
        builder.setPositiveButton(android.R.string.ok) { _, _ -> requestIgnoreBatteryOptimizations(context) }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
        Preferences.resetLastBatteryPrompt(context)
    }

    /**
     * Any exception from startActivity, such as no activity handling this action, is caught and
     * replaced by a failure message dialog.
     */
    private fun requestIgnoreBatteryOptimizations(context: Context) {
        try {
            // The package: URI names this app as the one the system dialog asks about.
            val batteryOptimizationIntent = Intent()
                    .setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + context.packageName))
            context.startActivity(batteryOptimizationIntent)
        } catch (e: Exception) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.battery_message_failed))
            builder.setPositiveButton(android.R.string.ok, null)
            builder.show()
        }
    }
}
