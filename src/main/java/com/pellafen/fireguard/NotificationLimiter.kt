/*
 * Keeps one comma-separated preference string of "<area>-<timestamp>" entries that records when a
 * notification was sent for each area id. It uses that string to mute repeat notifications for an
 * area for 65 hours. Each method parses the string the same way and treats entries older than that
 * window as expired. Writing methods drop those expired entries, so the stored list stays short.
 */
package com.pellafen.fireguard

import android.content.Context

import com.google.gson.annotations.SerializedName

import java.util.concurrent.TimeUnit

object NotificationLimiter {

    private const val notificationRecordKey = "notificationRecordKey"
    /**
     * This is the window in hours; through TimeUnit, 65 hours becomes 234,000,000 ms.
     */
    private const val hoursBetweenNotifications = 65

    class IncidentNotifications(@SerializedName("list") val list: List<IncidentNotification>) {}

    class IncidentNotification(@SerializedName("notificationTime") val notificationTime: Long,
                               @SerializedName("latitude") val latitude: Double,
                               @SerializedName("longitude") val longitude: Double) {}

    /**
     * Rewrites the whole list. For example, an entry for area 4 from 70 hours ago is dropped as
     * expired, and any earlier entry for the recorded area is replaced by the new one, so that
     * area ends with exactly one entry.
     */
    fun recordNotificationSent(context: Context, area: Int) {
        val now = System.currentTimeMillis()
        // Each record has the form "<area>-<timestamp>".
        val record = "$area-$now"
        var items = Preferences.getPrefs(context).getString(notificationRecordKey, "")
        // Keep the list manageable. Remove entries older than hoursBetweenNotifications, and remove
        // entries for the AOI that is now being added to the record.
        items = items?.split(",")
                ?.filter { s -> !s.isBlank() }
                ?.filter {
                    val tokens = it.split("-")
                    val idInRecord = tokens[0].toInt()
                    val notificationTime = tokens[1].toLong()
                    val elapsedTime = now - notificationTime
                    elapsedTime < TimeUnit.HOURS.toMillis(hoursBetweenNotifications.toLong()) && idInRecord != area
                }
                ?.joinToString(",")
        // The leading comma leaves an empty entry when no entries are kept, and the isBlank
        // filters skip it on every read.
        items += "," + record
        Preferences.getPrefs(context).edit().putString(notificationRecordKey, items).apply()
    }

    /**
     * Returns true if this notification already has been sent for the
     * given area in the near past.
     */
    fun shouldMuteChattyNotification(context: Context, area: Int): Boolean {
        // Returns true only for an entry of this area younger than the window; for example, an
        // entry written 64 hours ago mutes, but one written 66 hours ago does not.
        val now = System.currentTimeMillis()
        val history = Preferences.getPrefs(context).getString(notificationRecordKey, "")
        return history?.split(",")
                ?.filter { s -> !s.isBlank() }
                ?.any {
                    val tokens = it.split("-")
                    val idInRecord = tokens[0].toInt()
                    val notificationTime = tokens[1].toLong()
                    val elapsedTime = now - notificationTime
                    elapsedTime < TimeUnit.HOURS.toMillis(hoursBetweenNotifications.toLong()) && idInRecord == area
                } ?: false
    }

    /**
     * Removes all recorded notifications for the given area, along with expired records.
     */
    fun removeNotificationRecordsForArea(context: Context, area: Int) {
        val now = System.currentTimeMillis()
        val history = Preferences.getPrefs(context).getString(notificationRecordKey, "")
        val list = history?.split(",")
                ?.filter { s -> !s.isBlank() }
                ?.filter {
                    val tokens = it.split("-")
                    val idInRecord = tokens[0].toInt()
                    val notificationTime = tokens[1].toLong()
                    val elapsedTime = now - notificationTime
                    elapsedTime < TimeUnit.HOURS.toMillis(hoursBetweenNotifications.toLong()) && idInRecord != area
                }
        // Unlike recordNotificationSent, this writes the list back without adding a new entry, so
        // the area is no longer muted afterwards.
        Preferences.getPrefs(context).edit().putString(notificationRecordKey, list?.joinToString(",")).apply()
    }
}
