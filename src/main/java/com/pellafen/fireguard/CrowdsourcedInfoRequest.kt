/*
 * Downloads crowdsourced incident reports edited in the last seven days as a Volley GET request,
 * parses the JSON body with Gson, and hands the result to a listener. The URL, with its date
 * filter, is built once, when the request is constructed. Volley then calls parseNetworkResponse
 * to turn each feature's attributes into a CrowdsourcedIncident, and deliverResponse passes the
 * finished CrowdsourcedInfo to the listener. Errors Volley reports go to the listener's failure
 * callback through the error listener given to the superclass.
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The URL is computed while the superclass arguments are evaluated, so the seven-day window counts
 * back from when this object is created, not from when the queue sends it.
 */
class CrowdsourcedInfoRequest(private val context: Context, private val listener: CrowdsourcedInfoListener) : Request<CrowdsourcedInfoRequest.CrowdsourcedInfo>(Method.GET, getUrl(context),
        Response.ErrorListener { listener.onCrowdsourcedInfoDownloadFailed() }) {

    // Callers get the parsed list through the success method, or a bare failure signal with no
    // error details.
    interface CrowdsourcedInfoListener {
        fun onCrowdsourcedInfoDownloadFailed()
        fun onCrowdsourcedInfoDownloadSucceeded(crowdsourcedInfoList: CrowdsourcedInfo)
    }

    // Set at construction, so the logged "request" and "overall" times include any time the
    // request waits in the queue.
    private val startTime = System.currentTimeMillis()

    init {
        // Turns off Volley's cache for this request, so each one goes to the network.
        setShouldCache(false)
    }

    override fun deliverResponse(response: CrowdsourcedInfo) = listener.onCrowdsourcedInfoDownloadSucceeded(response)

    override fun parseNetworkResponse(response: NetworkResponse): Response<CrowdsourcedInfo> {
        // Marks where network time ends and parsing time begins, for the timing log below.
        val time = System.currentTimeMillis()
        // The charset comes from the Content-Type header; when that header has none, it is UTF-8,
        // JSON's encoding.
        val jsonString = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        val crowdsourcedInfoResponse = Gson().fromJson<CrowdsourcedInfoResponse>(jsonString, CrowdsourcedInfoResponse::class.java)
        // A feature without attributes still yields an incident, with every field null
        val list = crowdsourcedInfoResponse.features.mapTo(ArrayList<CrowdsourcedIncident>()) { feature ->
            feature.attributes.let { a -> CrowdsourcedIncident(
                    a?.globalId,
                    a?.description,
                    a?.name,
                    a?.locality,
                    a?.uncertainty,
                    a?.latitude?.toDoubleOrNull(),
                    a?.longitude?.toDoubleOrNull(),
                    a?.source,
                    a?.sourceOther,
                    a?.url,
                    a?.agency,
                    a?.website,
                    a?.spread,
                    a?.direction,
                    a?.fuel,
                    a?.status,
                    a?.comments,
                    a?.creationDate,
                    a?.editDate,
                    a?.camera,
                    a?.radio,
                    a?.gacc,
                    a?.evacUrl
            )}
        }
        val endTime = System.currentTimeMillis()
        // Example: created at 0 ms, parsing starts at 800 ms and ends at 850 ms, so the log shows
        // request 800, parsing 50, overall 850.
        Log.d(TAG, "CrowdsourcedInfoRequest done. len=${jsonString.length}, count=${crowdsourcedInfoResponse.features.size}, " +
                "overall ${endTime - startTime} ms, " +
                "request ${time - startTime} ms, " +
                "parsing ${endTime - time} ms")
        // Cache headers are still parsed here, but with caching turned off in init they are not
        // stored.
        return Response.success(CrowdsourcedInfo(list), HttpHeaderParser.parseCacheHeaders(response))
    }

    // Top-level shape of the response body: only the feature array is read, and any other keys are
    // ignored.
    class CrowdsourcedInfoResponse
    {
        @SerializedName("features")
        var features: List<Feature> = emptyList()
    }

    // Each feature wraps its values in an attributes object, which may be missing.
    class Feature
    {
        @SerializedName("attributes")
        var attributes: Attributes? = null
    }

    // Each SerializedName must match a field requested in the outFields list in getUrl letter for
    // letter, including "iaUncertaity". Otherwise Gson leaves that property null.
    class Attributes
    {
        @SerializedName("iaDescription")
        var description: String? = null
        @SerializedName("iaName")
        var name: String? = null
        @SerializedName("iaLocality")
        var locality: String? = null
        @SerializedName("iaUncertaity")
        var uncertainty: String? = null
        @SerializedName("iaLatitude")
        var latitude: String? = null
        @SerializedName("iaLongitude")
        var longitude: String? = null
        @SerializedName("iaSource")
        var source: String? = null
        @SerializedName("iaSource_other")
        var sourceOther: String? = null
        @SerializedName("iaURL")
        var url: String? = null
        @SerializedName("iaUSGS")
        var usgs: String? = null
        @SerializedName("iaAgency")
        var agency: String? = null
        @SerializedName("iaWebsite")
        var website: String? = null
        @SerializedName("iaSpread")
        var spread: String? = null
        @SerializedName("iaDirection")
        var direction: String? = null
        @SerializedName("iaFuel")
        var fuel: String? = null
        @SerializedName("iaStatus")
        var status: String? = null
        @SerializedName("iaComments")
        var comments: String? = null
        // The two timestamps are read as numbers and copied to the incident unchanged.
        @SerializedName("CreationDate")
        var creationDate: Long? = null
        @SerializedName("EditDate")
        var editDate: Long? = null
        @SerializedName("iaCamera")
        var camera: String? = null
        @SerializedName("iaRadio")
        var radio: String? = null
        @SerializedName("iaGACC")
        var gacc: String? = null
        @SerializedName("iaEvacURL")
        var evacUrl: String? = null
        @SerializedName("globalid")
        var globalId: String? = null
    }

    // Both result classes implement Serializable, so any field type added to them must be
    // serializable too.
    class CrowdsourcedInfo(@SerializedName("list") val list: List<CrowdsourcedIncident>) : Serializable
    // The id is filled from the service's globalid attribute. Gson names here apply only when
    // these objects are themselves serialized with Gson.
    class CrowdsourcedIncident(
            @SerializedName("id")
            var id: String? = null,
            @SerializedName("description")
            var description: String? = null,
            @SerializedName("name")
            var name: String? = null,
            @SerializedName("locality")
            var locality: String? = null,
            @SerializedName("uncertainty")
            var uncertainty: String? = null,
            @SerializedName("latitude")
            var latitude: Double? = null,
            @SerializedName("longitude")
            var longitude: Double? = null,
            @SerializedName("source")
            var source: String? = null,
            @SerializedName("sourceOther")
            var sourceOther: String? = null,
            @SerializedName("url")
            var url: String? = null,
            @SerializedName("agency")
            var agency: String? = null,
            @SerializedName("website")
            var website: String? = null,
            @SerializedName("spread")
            var spread: String? = null,
            @SerializedName("direction")
            var direction: String? = null,
            @SerializedName("fuel")
            var fuel: String? = null,
            @SerializedName("status")
            var status: String? = null,
            @SerializedName("comments")
            var comments: String? = null,
            @SerializedName("creationDate")
            var creationDate: Long? = null,
            @SerializedName("editDate")
            var editDate: Long? = null,
            @SerializedName("camera")
            var camera: String? = null,
            @SerializedName("radio")
            var radio: String? = null,
            @SerializedName("gacc")
            var gacc: String? = null,
            @SerializedName("evacUrl")
            var evacUrl: String? = null
    ) : Serializable

    companion object {
        private const val TAG = "CrowdsourcedInfoRequest"
        /**
         * Lives in the companion object because it runs inside the superclass constructor call,
         * before any instance member exists. The query asks for features whose EditDate is later
         * than the date from getTimePeriod, with %27 quoting it and + as spaces, lists the
         * attributes to return, sets outSR=4326 and requests JSON.
         */
        private fun getUrl(context: Context): String {
            val url = "${FirebaseHelper.getCrowdSourcedInfoUrl(context)}" +
                    "?where=EditDate+>+%27${getTimePeriod()}%27&outFields=iaDescription,iaName,iaLocality,iaUncertaity,iaLatitude,iaLongitude,iaSource,iaSource_other,iaURL,iaAgency,iaWebsite,iaSpread,iaDirection,iaFuel,iaStatus,iaComments,CreationDate,EditDate,iaCamera,iaRadio,iaGACC,iaEvacURL,globalid&outSR=4326&f=json"
            Log.d(TAG, url)
            return url
        }

        /**
         * Returns the date seven days before now in the device's default time zone, as yyyyMMdd.
         * Calendar.add rolls into the previous month when needed, so day 10 becomes day 3, and day
         * 3 becomes a day near the end of the month before. Locale.US keeps the digits ASCII, as
         * the query needs.
         */
        private fun getTimePeriod() : String {
            val calendar = GregorianCalendar()
            calendar.add(Calendar.DAY_OF_MONTH, -1 * 7)
            val format = SimpleDateFormat("yyyyMMdd", Locale.US)
            return format.format(calendar.time)
        }
    }
}
