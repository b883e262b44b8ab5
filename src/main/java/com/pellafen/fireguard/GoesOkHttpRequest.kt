package com.pellafen.fireguard

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

// Requests GOES satellite hotspot data using OkHttp.
class GoesOkHttpRequest(
    private val context: Context,
    private val areasOfInterest: List<AreaOfInterest>,
    private val listener: DataRetriever.DataRetrievalListener
) {

    private inner class ExecuteAndParseTask : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {

            // Initialize the request URL.
            val url = getGoesUrl(context)

            // Start a new request to receive GOES satellite hotspot data.
            val request = Request.Builder().url(url).build()
            // The callback reads and clears the shared hotspots list, so overlapping calls to
            // execute on one instance would interleave their results.
            RequestQueueHelper.getOkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Failed to receive data. " + e.message)
                    if (!call.isCanceled()) notifyFinished()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Runs on an OkHttp thread rather than this task's thread, because
                    // doInBackground returns as soon as the call is enqueued.
                    response.use { response ->
                        // An error status's body is no CSV: the stored hotspots stay, as on a failure.
                        if (!response.isSuccessful) {
                            if (!call.isCanceled()) notifyFinished()
                            return
                        }
                        val startResponseTime = System.currentTimeMillis()

                        // Clear any existing hotspots.
                        hotspots.clear()

                        // Get the response body character stream.
                        val charStream = response.body?.charStream() ?: throw IllegalStateException()

                        // lineCount includes the header row, so the logged points count is one
                        // more than the number of data rows.
                        var lineCount = 0

                        // Read the CSV line by line and parse as we go so we don't have to hold the
                        // entire file content in memory.
                        val bufferedReader = BufferedReader(charStream)
                        // If reading or parsing fails, the hotspots collected so far are not
                        // stored and the listener is still notified once.
                        try {
                            bufferedReader.lines().forEachOrdered { line ->
                                // Skip the header line in the CSV data.
                                if (lineCount > 0) {
                                    // parseLine may throw on a malformed number outside its date
                                    // and hotspot block, which ends the read through the catch
                                    // below.
                                    parseLine(line)
                                }
                                lineCount++
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to receive data. " + e.message)

                            // Close the response before returning.
                            response.closeQuietly()
                            if (!call.isCanceled()) notifyFinished()
                            return
                        }

                        // Sort hotspots in descending order of time.
                        if (hotspots.size > 1) {
                            hotspots.sortByDescending { hotspot -> hotspot.acquisitionDatetime }
                        }

                        // Collect hotspots with unique locations.
                        val existing = HashSet<Pair<Double, Double>?>()
                        val deduped = ArrayList<Hotspot>()
                        for (item in hotspots) {
                            // A hotspot is kept only the first time its latitude and longitude
                            // pair appears, and the list is sorted newest first, so the newest
                            // detection at each location wins.
                            if (existing.add(Pair(item.latitude, item.longitude))) {
                                deduped.add(item)
                            }
                        }

                        // Stores the de-duplicated sorted list.
                        Preferences.setGoesHotspots(context, HotspotInfo(deduped))

                        // Times are measured from when this object was constructed, so the request
                        // time also includes the wait before the background task starts.
                        val totalTimeMs = System.currentTimeMillis() - startTime
                        val requestTimeMs = startResponseTime - startTime
                        val parseTimeMs = System.currentTimeMillis() - startResponseTime
                        Log.d(
                            TAG, "GOES points=" + lineCount + ", hits=" + hotspots.size
                                    + ", overall " + totalTimeMs + " ms, request " + requestTimeMs
                                    + " ms, parsing " + parseTimeMs + " ms"
                        )
                        notifyFinished()
                    }
                }
            })
            return null
        }

        private fun notifyFinished(): Boolean {
            // Posts to the main looper so onFinished always runs on the UI thread, whichever
            // thread finished the request.
            return Handler(Looper.getMainLooper()).post { listener.onFinished() }
        }
    }

    private val startTime = System.currentTimeMillis()

    private val hotspots: MutableList<Hotspot> = ArrayList()

    // Executes the request and runs the response parser task.
    fun execute() {
        ExecuteAndParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
    // Parses response lines.
    private fun parseLine(line: String) {
        val splits = line.split(",").map { it.trim() }

        // Quick sanity check.
        if (splits.size < 8) {
            // Any row with fewer than eight fields overwrites the stored hotspots with an empty
            // list, although later rows still go on being parsed and collected.
            Preferences.setGoesHotspots(context, HotspotInfo(emptyList()))
            return
        }

        // Parse the row.
        val type = splits[4]

        // Only keep GOES-EAST and GOES-WEST detections.
        if (type != "GOES-EAST" && type != "GOES-WEST") {
            return
        }

        // Determine whether the point is inside any area of interest
        val satisfyingAreasOfInterest = areasOfInterest.filter {
            // Column 1 is passed as latitude and column 0 as longitude, and the VIIRS 375 m
            // threshold is used for these GOES points.
            HitChecker.isLocationContainedOrNearby(
                splits[1].toDouble(),
                splits[0].toDouble(),
                it.polygonPoints, isViirs = true
            )
        }

        // Add a hotspot for each area of interest the point is inside.
        satisfyingAreasOfInterest.forEach {
            try {
                // The pattern reads a four-digit year and a day-of-year, then hours and minutes in
                // UTC. For example, "2021032 1430" parses to 1 February 14:30 UTC.
                val sdf = SimpleDateFormat("yyyyDDD HHmm", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // An unparseable date throws ParseException, which is not caught here. A null
                // result falls back to epoch zero.
                val datetime = sdf.parse(splits[2] + " " + splits[3])?.time ?: 0L

                // Column order is id, latitude, longitude, time, type, an empty field, column 7,
                // an empty field, column 5.
                val hotspot = Hotspot(
                    it.id,
                    splits[1].toDouble(),
                    splits[0].toDouble(),
                    datetime,
                    splits[4],
                    "",
                    splits[7],
                    "",
                    splits[5]
                )
                hotspots.add(hotspot)
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Caught exception trying to read hotspot data")
            }
        }
    }

    companion object {
        private const val TAG = "GoesOkHttpRequest"

        private fun getGoesUrl(context: Context): String {
            val host = FirebaseHelper.getGoesUrl(context)
            // The date placeholders are filled using the Los Angeles calendar day, not UTC, so
            // around midnight the requested day can differ from the UTC day.
            val today = Date().time

            val yearSdf = SimpleDateFormat("yyyy", Locale.US)
            val monthSdf = SimpleDateFormat("MM", Locale.US)
            val daySdf = SimpleDateFormat("dd", Locale.US)

            val tz = TimeZone.getTimeZone("America/Los_Angeles")
            yearSdf.timeZone = tz
            monthSdf.timeZone = tz
            daySdf.timeZone = tz

            val year = yearSdf.format(today)
            val month = monthSdf.format(today)
            val day = daySdf.format(today)

            // Replaces YYYY before MM and DD. Every occurrence of "MM" or "DD" in the host string
            // is replaced, not only the placeholders.
            return host
                .replace("YYYY", year)
                .replace("MM", month)
                .replace("DD", day)
                .apply {
                    Log.d(TAG, "GOES: $this")
                }
        }
    }

}
