/*
 * A Volley GET request that fetches a CSV of active fires in Canada from a URL supplied by
 * FirebaseHelper, turns each readable row into a latitude and longitude pair, and hands the list
 * to a listener. The request is created with its listener, and Volley runs parseNetworkResponse on
 * a worker thread. On success deliverResponse passes the result to onDownloadSucceeded; any
 * network or parse error reaches onDownloadFailed through the error listener given to the
 * superclass. Caching is turned off, so every request goes to the network.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Downloads the Canadian active fires CSV (one fire a row, a header row naming the columns) and
 * keeps each fire's position.
 */
class CanadaActiveFiresRequest(private val context: Context, private val listener: CanadaActiveFiresListener) :
    Request<CanadaActiveFiresRequest.CanadaActiveFireInfo>(Method.GET, getUrl(context), {
        /**
         * The VolleyError is dropped: the listener only learns that the download failed, not why.
         */
        listener.onDownloadFailed()
    }) {

    // Each request ends in exactly one of these two calls, either from deliverResponse or from the
    // error lambda.
    interface CanadaActiveFiresListener {
        fun onDownloadSucceeded(incidentInfo: CanadaActiveFireInfo)
        fun onDownloadFailed()
    }

    // Set when the request is constructed, so the logged "request" time also covers the time spent
    // waiting in the queue.
    private val startTime = System.currentTimeMillis()

    init {
        // Don't cache the retrieved information.
        setShouldCache(false)
    }

    override fun deliverResponse(response: CanadaActiveFireInfo) {
        listener.onDownloadSucceeded(response)
    }

    // Runs on a Volley worker thread. A body without lat and lon columns throws, which Volley
    // reports to the error listener.
    override fun parseNetworkResponse(response: NetworkResponse): Response<CanadaActiveFireInfo> {
        // Marks where parsing begins, which splits the logged total into request time and parsing
        // time.
        val time = System.currentTimeMillis()
        // Decodes using the charset from the response headers, or UTF-8 when the headers give
        // none.
        val csv = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        // Blank lines, such as a trailing newline, are dropped. If the body is blank throughout,
        // the list is empty and first() throws, which ends the same way as missing columns.
        val lines = csv.lines().filter { it.isNotBlank() }

        // The columns are found by name in the header row, so their order may change.
        val header = lines.first().split(",").map { it.trim().lowercase() }
        // For example, the header "LAT, Lon ,agency" becomes ["lat","lon","agency"], which gives
        // latIndex 0 and lonIndex 1.
        val latIndex = header.indexOfFirst { it == "lat" || it == "latitude" }
        val lonIndex = header.indexOfFirst { it == "lon" || it == "longitude" }
        require(latIndex >= 0 && lonIndex >= 0) { "no lat/lon columns in $header" }

        // Rows whose coordinates are missing or unreadable are skipped.
        val fires = lines.drop(1).mapNotNull { line ->
            val fields = line.split(",")
            // A row too short to reach the column gives null here, so the row is skipped rather
            // than throwing.
            val latitude = fields.getOrNull(latIndex)?.trim()?.toDoubleOrNull()
            val longitude = fields.getOrNull(lonIndex)?.trim()?.toDoubleOrNull()
            if (latitude != null && longitude != null) CanadaActiveFire(latitude, longitude) else null
        }

        Log.d(TAG, "CanadaActiveFiresRequest done. len=${csv.length}, count=${fires.size}" +
                ", overall ${System.currentTimeMillis() - startTime} ms" +
                ", request ${time - startTime} ms" +
                ", parsing ${System.currentTimeMillis() - time} ms")

        // The result is wrapped in the serializable CanadaActiveFireInfo; its field names are
        // fixed by @SerializedName for Gson.
        return Response.success(CanadaActiveFireInfo(fires), HttpHeaderParser.parseCacheHeaders(response))
    }

    /** Holds the list of active fires in Canada. */
    class CanadaActiveFireInfo(@SerializedName("incidentList") val incidentList: List<CanadaActiveFire>) :
        Serializable

    /** A single active fire's position. */
    class CanadaActiveFire(
        @SerializedName("latitude") val latitude: Double,
        @SerializedName("longitude") val longitude: Double
    ) : Serializable

    companion object {
        private const val TAG = "CanadaActiveFiresRequest"

        // Runs as a superclass constructor argument, before the instance exists.
        private fun getUrl(context: Context): String {
            val url = FirebaseHelper.getCanadaActiveFireUrl(context)
            Log.d(TAG, url)
            return url
        }
    }
}
