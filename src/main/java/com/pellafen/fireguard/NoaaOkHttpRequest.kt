/*
 * Fetches the NOAA-20 hotspot CSV for a set of areas of interest with OkHttp and keeps the rows
 * that lie in or near any area. execute() starts an AsyncTask whose background step only enqueues
 * the call. Parsing happens in the OkHttp callback, which fills the shared hotspots list through
 * parseLine, sorts it newest first and saves it to Preferences. Every outcome except a cancelled
 * call ends in notifyFinished.
 */
package com.pellafen.fireguard

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.io.UncheckedIOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

class NoaaOkHttpRequest(private val context: Context, private val areasOfInterest: List<AreaOfInterest>,
                        private val listener: DataRetriever.DataRetrievalListener) {

    companion object {
        private val TAG = NoaaOkHttpRequest::class.simpleName

        /**
         * Picks the USA-only feed when RegionDataHelper reports that the areas lie entirely inside
         * the USA, and the global feed otherwise; both URLs come from FirebaseHelper.
         */
        private fun getNoaaUrl(context: Context, areasOfInterest: List<AreaOfInterest>): String {
            val url: String
            if (RegionDataHelper.isEntirelyContainedInUsa(areasOfInterest)) {
                url = FirebaseHelper.getNoaaUsaUrl(context)
                Log.d(TAG, "getNoaaUrl(): USA-only. returning $url")
            } else {
                url = FirebaseHelper.getNoaaGlobalUrl(context)
                Log.d(TAG, "getNoaaUrl(): Global. returning $url")
            }
            return url
        }
    }

    /**
     * Taken at construction, so the logged request and total times include any wait before
     * execute() runs.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Filled by parseLine and read back in onResponse; it is cleared at the start of each
     * successful response.
     */
    private val hotspots = mutableListOf<Hotspot>()

    fun execute() {
        ExecuteAndParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Fields 0 and 1 are latitude and longitude, and 5 and 6 are the date and time; 7, 8, 11 and
     * 12 go to Hotspot unchanged. A row that matches two areas yields two hotspots, one for each
     * area id.
     */
    private fun parseLine(line: String) {
        // Latitude,Longitude
        val fields = line.split(",")

        areasOfInterest
                .filter { area -> HitChecker.isLocationContainedOrNearby(fields[0].toDouble(), fields[1].toDouble(),
                        area.polygonPoints, true) }
                .forEach { area ->
                    // Build a date from the date and time strings.
                    // Date format: yyyy-MM-dd
                    // Time format: HHmm
                    try {
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US)
                        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                        // The date and time fields are joined with a space, so a time field of
                        // 0130 parses as 01:30 UTC on that day.
                        val date = simpleDateFormat.parse(fields[5] + " " + fields[6])
                        // If the parse result is null, the time falls back to 0.
                        hotspots.add(Hotspot(area.id, fields[0].toDouble(), fields[1].toDouble(), date?.time ?: 0L,
                                fields[7], fields[8], fields[11], fields[12], ""))
                    } catch (e: NumberFormatException) {
                        Log.e(TAG, "Caught exception trying to read hotspot data")
                    } catch (e: ParseException) {
                        Log.e(TAG, "Caught exception trying to read hotspot data")
                    }
                }
    }

    inner class ExecuteAndParseTask : AsyncTask<Void, Void, Void>() {

        /**
         * Only enqueues the request and returns at once; the callbacks run later on an OkHttp
         * thread, not on this task's thread.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            RequestQueueHelper.getOkHttpClient()
                    .newCall(Request.Builder().url(getNoaaUrl(context, areasOfInterest)).build())
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "Failed to receive data. ${e.message}")
                            // A cancelled call ends silently, with no listener callback.
                            if (!call.isCanceled()) notifyFinished()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            response.use {
                                // An error status's body is no CSV: the stored hotspots stay, as on a failure.
                                if (!response.isSuccessful) {
                                    if (!call.isCanceled()) notifyFinished()
                                    return
                                }
                                val parseStartTimestamp = System.currentTimeMillis()

                                // Old results are dropped only once a successful response has
                                // arrived.
                                hotspots.clear()

                                val reader = response.body?.charStream()?.buffered()
                                        ?: throw IllegalStateException()

                                var count = 0
                                try {
                                    // The first line is the header row.
                                    reader.lines().forEachOrdered { l ->
                                        try {
                                            // count also counts the header, so the logged points
                                            // figure is the number of lines read, which is the
                                            // data rows plus one.
                                            if (count > 0) {
                                                parseLine(l)
                                            }
                                            count++
                                        } catch (e: IOException) {
                                            throw UncheckedIOException(e)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any exception while reading or parsing a line ends here:
                                    // nothing is saved, and the listener is still told the request
                                    // finished.
                                    Log.e(TAG, "Failed to receive data. ${e.message}")
                                    response.closeQuietly()
                                    if (!call.isCanceled()) notifyFinished()
                                    return
                                }
                                if (hotspots.size > 1) {
                                    // Sort newest to oldest.
                                    hotspots.sortByDescending { h -> h.acquisitionDatetime }
                                }

                                // The list is saved even when no hotspot matched, so an empty
                                // result replaces earlier stored hotspots.
                                Preferences.setNoaaHotspots(context, HotspotInfo(hotspots))

                                val currentTime = System.currentTimeMillis()
                                val totalTime = currentTime - startTime
                                val requestTime = parseStartTimestamp - startTime
                                val parseTime = currentTime - parseStartTimestamp
                                Log.d(TAG, "NOAA-20 points=$count, hits=${hotspots.size}, overall $totalTime ms, request $requestTime ms, parsing $parseTime ms")
                                notifyFinished()
                            }
                        }
                    })
            return null
        }

        /**
         * Posts to the main looper, so listener.onFinished runs on the UI thread whichever thread
         * calls this.
         */
        fun notifyFinished() = Handler(Looper.getMainLooper()).post { listener.onFinished() }
    }

}
