/*
 * Downloads the incident list as JSON over HTTP GET with Volley and hands it to a
 * CalFireInfoListener. Volley calls parseNetworkResponse on its worker thread to decode the body,
 * map it with Gson and log timings. It then passes the result to deliverResponse, which forwards
 * it to the listener; a network or parse error instead reaches the error lambda given to the
 * superclass. The request URL is fetched once, when the request is built, and caching is turned
 * off in init so every send goes to the network.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A request for downloading a JSON file containing incidents from CAL FIRE.
 */
class CalFireInfoRequest(private val context: Context, private val listener: CalFireInfoListener) :
    Request<CalFireInfoRequest.CalFireInfo>(Method.GET, getUrl(context), {
        // Basic error handler
        listener.onDownloadFailed()
    }) {

    // Callbacks for the two outcomes: onDownloadFailed comes from the error lambda above, and
    // onDownloadSucceeded comes from deliverResponse.
    interface CalFireInfoListener {
        fun onDownloadFailed()
        fun onDownloadSucceeded(calFireInfo: CalFireInfo)
    }

    // Taken when the request is built, not when it is sent, so the logged request time also covers
    // any wait in the Volley queue.
    private val startTime = System.currentTimeMillis()

    // Volley calls this on the main thread, after parseNetworkResponse has returned a success.
    override fun deliverResponse(response: CalFireInfo) {
        listener.onDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<CalFireInfo> {
        val parseStartTime = System.currentTimeMillis()
        // Decodes with the charset from the Content-Type header, or UTF-8 (JSON's encoding) when
        // none is given.
        val json = String(
            response.data,
            charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
        )

        val gson = Gson()
        // The body must be a top-level JSON array; each object becomes one CalFireIncident, and
        // any key absent from an object leaves its field null.
        val incidentArray = gson.fromJson(
            json,
            Array<CalFireIncident>::class.java
        )

        val endTime = System.currentTimeMillis()
        // For example, if the request was built at 1000 ms and parsing ran from 1300 ms to 1350
        // ms, this logs overall 350, request 300 and parsing 50.
        Log.d(
            TAG, "CalFireInfoRequest done. " +
                    "len=" + json.length +
                    ", count=" + incidentArray.size +
                    ", " +
                    "overall " +
                    (endTime - startTime) + " ms" +
                    ", " +
                    "request " +
                    (parseStartTime - startTime) + " ms" +
                    ", " +
                    "parsing " +
                    (System.currentTimeMillis() - parseStartTime) + " ms"
        )

        // The parsed cache headers are attached, but init turns caching off, so Volley does not
        // store this response.
        return Response.success(
            CalFireInfo(incidentArray.toList()), HttpHeaderParser.parseCacheHeaders(response)
        )
    }

    /**
     * Holds the list of incidents from CAL FIRE.
     */
    class CalFireInfo(
        val incidentList: List<CalFireIncident>
    ) : Serializable

    /**
     * A single CAL FIRE incident, mapped from the JSON keys.
     */
    class CalFireIncident(
        @SerializedName("Name")
        var name: String?,
        @SerializedName("Final")
        var isFinal: Boolean?,
        @SerializedName("Updated")
        var updated: String?,
        @SerializedName("Started")
        var started: String?,
        @SerializedName("AdminUnit")
        var adminUnit: String?,
        @SerializedName("AdminUnitUrl")
        var adminUnitUrl: String?,
        @SerializedName("County")
        var county: String?,
        @SerializedName("Location")
        var location: String?,
        @SerializedName("AcresBurned")
        var acresBurned: String?,
        @SerializedName("PercentContained")
        var percentContained: String?,
        @SerializedName("ControlStatement")
        var controlStatement: String?,
        @SerializedName("AgencyNames")
        var agencyNames: String?,
        @SerializedName("Longitude")
        var longitude: String?,
        @SerializedName("Latitude")
        var latitude: String?,
        @SerializedName("Type")
        var type: String?,
        @SerializedName("UniqueId")
        var uniqueId: String?,
        @SerializedName("Url")
        var url: String?,
        @SerializedName("ExtinguishedDate")
        var extinguishedDate: String?,
        @SerializedName("ExtinguishedDateOnly")
        var extinguishedDateOnly: String?,
        @SerializedName("StartedDateOnly")
        var startedDateOnly: String?,
        @SerializedName("IsActive")
        var isActive: Boolean?,
        @SerializedName("CalFireIncident")
        var isCalFireIncident: Boolean?,
        @SerializedName("NotificationDesired")
        var isNotificationDesired: Boolean?
    ) : Serializable

    companion object {
        private const val TAG = "CalFireInfoRequest"
        /**
         * This is called in the superclass constructor arguments, before the instance exists, so
         * it has to live in the companion object.
         */
        private fun getUrl(context: Context): String {
            val jsonUrl = FirebaseHelper.getCalFireInfoUrl(context)
            Log.d(TAG, jsonUrl)
            return jsonUrl
        }
    }

    init {
        // Don't cache the retrieved information.
        setShouldCache(false)
    }
}
