@file:JvmName("FireWeatherOutlookRequestKt")

package com.pellafen.fireguard

import android.util.Log
import com.pellafen.fireguard.FireWeatherOutlookRequest.FireWeatherOutlookArea
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * These checks compare dn exactly as a string, so a value like "08" would not count as critical.
 */
fun FireWeatherOutlookArea.isExtreme(): Boolean {
    return this.dn == "10"
}

fun FireWeatherOutlookArea.isCritical(): Boolean {
    return (this.dn == "8")
}

fun FireWeatherOutlookArea.isElevated(): Boolean {
    return (this.dn == "5")
}

fun String.isEndTimeInTheFuture(): Boolean {
    // Example endTime = "202303172200"
    val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US).also {
        it.timeZone = TimeZone.getTimeZone("UTC")
    }
    try {
        // Times are read as UTC in yyyyMMddHHmm form, so "202303172200" means 22:00 UTC on that
        // day; a null parse result counts as expired.
        val date = simpleDateFormat.parse(this) ?: return false
        return date.time > System.currentTimeMillis()
    } catch (e: ParseException) {
        // If for some reason we can't parse the end time, then keep the polygons visible
        Log.e("OutlookRequest", "Caught exception when reading area expiration time")
        // Returning true keeps the area on screen when its end time can't be read, matching the
        // null-expire case in the caller.
        return true
    }
}
