/*
 * Downloads a hotspot CSV feed, keeps the rows whose coordinates fall in or near any given area,
 * stores them newest first through Preferences and then tells the listener on the main thread.
 * execute starts an AsyncTask whose only work is to enqueue an OkHttp call, so reading and parsing
 * run in the OkHttp callback. parseLine turns each data row into zero or more Hotspot entries in
 * the shared list. Failures, error statuses and read errors keep the stored data and notify the
 * listener only if the call was not cancelled.
 */
package com.pellafen.fireguard

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

class ModisOkHttpRequest constructor(
    private val context: Context,
    private val areasOfInterest: List<AreaOfInterest>,
    private val listener: DataRetriever.DataRetrievalListener
) {
    /**
     * This is set at construction, so the logged request and overall times also cover any delay
     * before execute.
     */
    private val startTime: Long = System.currentTimeMillis()
    /**
     * Filled by parseLine on the OkHttp callback thread and cleared when a successful response
     * arrives.
     */
    private val hotspots: MutableList<Hotspot> = mutableListOf()

    fun execute() {
        ExecuteAndParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun parseLine(line: String) {
        // Columns 0 to 12 are read, so a shorter row throws IndexOutOfBoundsException, which ends
        // the whole read in the catch inside onResponse.
        val rowArray = line.split(",")

        // Skip rows whose column 7 is "A".
        if (rowArray[7] == "A") {
            return
        }

        // Map locations may lie near each other, so one hotspot can
        // hit more than one area.
        val areasWithContainedLocation: MutableCollection<AreaOfInterest> = mutableListOf()
        for (areaOfInterest in areasOfInterest) {
            // A non-numeric coordinate throws NumberFormatException here, outside the try below,
            // with the same effect.
            val isInLocationOrNearby = HitChecker.isLocationContainedOrNearby(
                    rowArray[0].toDouble(),
                    rowArray[1].toDouble(),
                    areaOfInterest.polygonPoints,
                    false
            )

            if (isInLocationOrNearby) {
                areasWithContainedLocation.add(areaOfInterest)
            }
        }

        // Add hotspots for every area that contains its location.
        for (containedArea in areasWithContainedLocation) {
            // Only NumberFormatException is caught, which drops this area's entry and lets parsing
            // go on.
            try {
                // acq_date and acq_time columns are combined into the acquisition time.
                val format = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                val acquisitionDate = format.parse(rowArray[5] + " " + rowArray[6])
                // One Hotspot is added per matching area and tagged with that area's id, so a
                // point in two areas yields two entries.
                this.hotspots.add(Hotspot(
                        containedArea.id,
                        rowArray[0].toDouble(),
                        rowArray[1].toDouble(),
                        acquisitionDate?.time ?: 0L,
                        rowArray[7],
                        rowArray[8],
                        rowArray[11],
                        rowArray[12],
                        ""
                ))
            } catch (nfe: NumberFormatException) {
                Log.e(TAG, "Caught exception trying to read hotspot data")
            }
        }
    }

    inner class ExecuteAndParseTask : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg voids: Void?): Void? {
            // doInBackground returns as soon as the call is enqueued, and the response is handled
            // later on an OkHttp thread.
            RequestQueueHelper.getOkHttpClient().newCall(
                    Request.Builder()
                            .url(getModisUrl(context, areasOfInterest))
                            .build()
            ).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Failed to receive data. " + e.message)
                    // Cancelled requests get no listener call, and the stored hotspots are left as
                    // they were.
                    if (!call.isCanceled()) notifyFinished()
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the block, including on early returns.
                    response.use {
                        // An error status's body is no CSV: the stored hotspots stay, as on a failure.
                        if (!response.isSuccessful) {
                            if (!call.isCanceled()) notifyFinished()
                            return
                        }
                        val endRequestTime: Long = System.currentTimeMillis()
                        hotspots.clear()
                        var lineCount = 0

                        // Get input stream and parser
                        val reader = response.body?.charStream()?.buffered() ?: throw IllegalStateException()
                        try {
                            reader.lines().forEachOrdered { line ->
                                // The first line of the file assigns column names so skip it.
                                if (lineCount > 0) {
                                    parseLine(line)
                                }
                                lineCount++
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to receive data. " + e.message)
                            response.closeQuietly()
                            if (!call.isCanceled()) notifyFinished()
                            return
                        }

                        // Order hotspots by most recent first.
                        if (hotspots.size > 1) {
                            hotspots.sortByDescending { it.acquisitionDatetime }
                        }

                        // This is reached only when every line was read without an exception, so a
                        // failed read never overwrites stored data.
                        Preferences.setModisHotspots(context, HotspotInfo(hotspots))

                        // Log performance metrics and finish up request.
                        val overallTime = System.currentTimeMillis() - startTime
                        val requestTime = endRequestTime - startTime
                        val parseTime = System.currentTimeMillis() - endRequestTime
                        Log.d(TAG, "MODIS points=" + lineCount + ", hits=" + hotspots.size + ", " +
                                "overall $overallTime ms, request $requestTime ms, parsing $parseTime ms")
                        // Unlike the error paths, success notifies even if the call was cancelled.
                        notifyFinished()
                    }
                }
            })
            return null
        }

        fun notifyFinished(): Boolean {
            // Posting to the main looper runs onFinished on the main thread; callers ignore the
            // returned post result.
            return Handler(Looper.getMainLooper()).post {
                listener.onFinished()
            }
        }
    }

    companion object {
        private val TAG = ModisOkHttpRequest::class.java.simpleName

        private fun getModisUrl(context: Context, areasOfInterest: List<AreaOfInterest>): String {
            // The USA-only feed is used when RegionDataHelper reports all areas inside the USA,
            // and the global feed otherwise.
            return if (RegionDataHelper.isEntirelyContainedInUsa(areasOfInterest)) {
                FirebaseHelper.getModisUsaUrl(context).also { url ->
                    Log.d(TAG, "getModisUrl(): USA-only. returning $url")
                }
            } else {
                FirebaseHelper.getModisGlobalUrl(context).also { url ->
                    Log.d(TAG, "getModisUrl(): Global. returning $url")
                }
            }
        }
    }
}
