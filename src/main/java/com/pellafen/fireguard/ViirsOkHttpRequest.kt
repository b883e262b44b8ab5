/*
 * Downloads a VIIRS hotspot CSV, keeps rows lying in or near any area of interest, and stores them
 * newest first through Preferences. It then notifies the listener on the main thread. execute
 * starts an AsyncTask whose background step only enqueues an OkHttp call; reading and parsing
 * happen in the OkHttp callback. The hotspots list is instance state: the callback clears it,
 * parseLine fills it, and it is then sorted and saved. The listener also hears about failed
 * requests, unless the call was cancelled.
 */
package com.pellafen.fireguard

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pellafen.fireguard.FirebaseHelper.getViirsGlobalUrl
import com.pellafen.fireguard.FirebaseHelper.getViirsUsaUrl
import com.pellafen.fireguard.HitChecker.isLocationContainedOrNearby
import com.pellafen.fireguard.RegionDataHelper.isEntirelyContainedInUsa

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

class ViirsOkHttpRequest(private val context: Context,
                         private val areasOfInterest: List<AreaOfInterest>,
                         private val listener: DataRetriever.DataRetrievalListener) {
    /**
     * Taken at construction, so the logged request and overall times include any delay before
     * execute is called.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Cleared at the start of each successful response and filled row by row by parseLine.
     */
    private val hotspots = ArrayList<Hotspot>()

    /**
     * Returns at once; the outcome arrives only through listener.onFinished.
     */
    fun execute() {
        val asyncTask = ExecuteAndParseTask()
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    inner class ExecuteAndParseTask : AsyncTask<Void, Void, Void>() {
        /**
         * enqueue returns immediately, so this background step ends before the response arrives;
         * the callbacks below run on OkHttp's threads.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            RequestQueueHelper.getOkHttpClient().newCall(
                    Request.Builder()
                            .url(getViirsUrl(context, areasOfInterest))
                            .build())
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "Failed to receive data. ${e.message}")
                            // On failure the stored hotspots are left unchanged, but the listener
                            // is still notified, unless a newer run cancelled the call.
                            if (!call.isCanceled()) notifyFinished()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // use closes the response on every exit, including the early returns.
                            response.use {
                                // An error status's body is no CSV: the stored hotspots stay, as on a failure.
                                if (!response.isSuccessful) {
                                    if (!call.isCanceled()) notifyFinished()
                                    return
                                }
                                val requestFinishedTime = System.currentTimeMillis()
                                // Clearing only after a success status means failed responses
                                // never touch the stored hotspots.
                                hotspots.clear()

                                val reader = response.body?.charStream()?.buffered()
                                        ?: throw IllegalStateException()

                                // Counts every line, header included. A header plus three rows
                                // logs points=4.
                                var lineCount = 0
                                try {
                                    reader.lines().forEachOrdered { line ->
                                        if (lineCount++ > 0) { // Skip the first line
                                            parseLine(line)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any exception from a row, such as a malformed coordinate or
                                    // a short row, aborts the whole parse. The partial list is
                                    // then never stored.
                                    Log.e(TAG, "Failed to receive data. ${e.message}")
                                    response.closeQuietly()
                                    if (!call.isCanceled()) notifyFinished()
                                    return
                                }

                                // Lists of zero or one entry are already ordered.
                                if (hotspots.size > 1) {
                                    // Assure hotspots are sorted newest first
                                    hotspots.sortWith(Comparator { a, b ->
                                        compareValues(b.acquisitionDatetime, a.acquisitionDatetime)
                                    })
                                }

                                // Saved only after a complete parse. An empty list still replaces
                                // whatever was stored before.
                                Preferences.setViirsHotspots(context, HotspotInfo(hotspots))

                                val finishTime = System.currentTimeMillis()
                                val overallMillis = finishTime - startTime
                                val requestMillis = requestFinishedTime - startTime
                                val parsingMillis = finishTime - requestFinishedTime
                                Log.d(TAG, "VIIRS points=$lineCount, hits=${hotspots.size}, " +
                                        "overall $overallMillis ms, request $requestMillis ms, parsing $parsingMillis ms")

                                // The success path notifies without checking cancellation.
                                notifyFinished()
                            }
                        }
                    })
            return null
        }

        /**
         * Posting to the main looper runs onFinished on the UI thread; the Boolean from post is
         * ignored by every caller here.
         */
        private fun notifyFinished(): Boolean {
            val handler = Handler(Looper.getMainLooper())
            return handler.post {
                listener.onFinished()
            }
        }
    }

    /**
     * One hotspot is added per matching area, so a point near two areas yields two entries with
     * different area ids.
     */
    private fun parseLine(line: String) {
        val data = line.split(",")
        // The coordinates are parsed outside the try below, so a bad value escapes to the caller's
        // catch rather than skipping just this row.
        areasOfInterest.filter { isLocationContainedOrNearby(data[0].toDouble(), data[1].toDouble(), it.polygonPoints, true) }
        .forEach { areaOfInterest ->
            try {
                // Colons are stripped to fit the HHmm pattern, so 05:07 becomes 0507.
                val time = data[6].replace(":", "")
                val format = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US)
                // The date and time are read as UTC, so the stored millis do not depend on the
                // device time zone.
                format.timeZone = TimeZone.getTimeZone("UTC")
                // A null parse result falls back to 0, which sorts such a hotspot last.
                val acquisitionDatetime = format.parse("${data[5]} $time")?.time ?: 0L

                hotspots.add(Hotspot(areaOfInterest.id,
                        data[0].toDouble(), data[1].toDouble(), acquisitionDatetime,
                        data[7], data[8], data[11], data[12], ""))
            } catch (ex: NumberFormatException) {
                // Only this area's entry is skipped; the other matching areas and later rows are
                // still processed.
                Log.e(TAG, "Caught exception trying to read hotspot data")
            }
        }
    }

    companion object {
        private val TAG = ViirsOkHttpRequest::class.simpleName

        /**
         * The USA feed is used only when the whole list is contained in the USA; any other case,
         * including mixed areas, gets the global feed.
         */
        private fun getViirsUrl(context: Context, areasOfInterest: List<AreaOfInterest>): String {
            return when {
                isEntirelyContainedInUsa(areasOfInterest) -> {
                    val viirsUsaUrl = getViirsUsaUrl(context)
                    Log.d(TAG, "getViirsUrl(): USA-only. returning $viirsUsaUrl")
                    viirsUsaUrl
                }
                else -> {
                    val viirsGlobalUrl = getViirsGlobalUrl(context)
                    Log.d(TAG, "getViirsUrl(): Global. returning $viirsGlobalUrl")
                    viirsGlobalUrl
                }
            }
        }
    }
}
