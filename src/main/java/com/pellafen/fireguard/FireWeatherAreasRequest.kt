/*
 * Fetches fire weather alert areas with a Volley GET request and hands them to a
 * FireWeatherAreaListener. On a worker thread, parseNetworkResponse reads the JSON into the
 * private Feature, Geometry and Attributes types and drops areas whose end time has passed. It
 * re-encodes each ring of longitude/latitude pairs as an encoded polyline string and wraps the
 * kept areas in a FireConditionsInfo. Volley then passes that object to deliverResponse, which
 * calls onFireWeatherAreaDownloadSucceeded; any error goes to onFireWeatherAreaDownloadFailed
 * instead. The output types are Serializable and carry their own Gson names, and extension
 * functions at the end derive an alert link and the warning or watch kind from an area.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.maps.android.PolyUtil
import com.pellafen.fireguard.FireWeatherAreasRequest.FireConditionsArea
import java.io.Serializable
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fire weather area request
 *
 * Data type:
 * {
 * 	list: [
 * 		"polygon": [
 * 		        { "perimeterPoints": "abcde" },
 * 		        { "perimeterPoints": "fghij" }
 * 		    ]
 *      }
 * ]
 * Where "abcde" and "fghij" are encoded polyline strings
 *
 */
class FireWeatherAreasRequest(
    private val context: Context,
    private val listener: FireWeatherAreaListener
) : Request<FireWeatherAreasRequest.FireConditionsInfo>(Request.Method.GET, getUrl(context), Response.ErrorListener { error ->
    listener.onFireWeatherAreaDownloadFailed()
}) {
    // Taken when the request object is built, so the request time logged later includes any wait
    // in the queue as well as the download itself.
    private val startTime: Long = System.currentTimeMillis()

    init {
        // With caching off, every time this request is queued it goes to the network instead of
        // returning a stored copy of the area list.
        setShouldCache(false)
    }

    override fun getHeaders(): Map<String, String> = RequestQueueHelper.defaultHeaders

    // Mirrors the geometry JSON: each ring is one polygon outline, given as a list of two-number
    // points that parseNetworkResponse reads as longitude then latitude.
    private class Geometry {
        @SerializedName("rings")
        var rings: List<List<DoubleArray>> = emptyList()
    }

    // Every field is nullable because any of them may be absent from a feature;
    // parseNetworkResponse replaces each missing value with an empty string.
    class Attributes {
        @SerializedName(value="issuance")
        var issuance: String? = null

        @SerializedName(value="expiration")
        var expiration: String? = null

        @SerializedName(value="onset")
        var onset: String? = null

        @SerializedName(value="ends")
        var ends: String? = null

        @SerializedName(value="prod_type")
        var prodType: String? = null

        @SerializedName(value="cap_id")
        var capId: String? = null
    }

    private class Feature {
        @SerializedName("attributes")
        var attributes: Attributes? = null

        @SerializedName("geometry")
        var geometry: Geometry? = null
    }

    private class FireWeatherAreasResponse {
        @SerializedName("features")
        var features: List<Feature> = emptyList()
    }

    // Volley calls this on the main thread by default, with the value built in
    // parseNetworkResponse.
    override fun deliverResponse(response: FireConditionsInfo) {
        listener.onFireWeatherAreaDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<FireConditionsInfo> {
        val startParseTime = System.currentTimeMillis()
        val data = response.data
        val cacheEntry = HttpHeaderParser.parseCacheHeaders(response)
        val charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8")
        val dataString = String(data, Charset.forName(charset)) // a "len=??" string in the debug log at the end of this method refers to the length of this string

        // Gson matches fields by their SerializedName keys and ignores unknown keys; a missing
        // list keeps its emptyList default, because these classes have no-argument constructors.
        val areaResponse = Gson().fromJson(dataString, FireWeatherAreasResponse::class.java)
        val conditionsAreas = ArrayList<FireConditionsArea>()

        for (feature: FireWeatherAreasRequest.Feature in areaResponse.features) {
            val attrs = feature.attributes
            if (attrs != null) {
                // ends?.isInTheFuture() yields null when ends is missing, and null != false is
                // true, so the only areas skipped are those whose end time parses to a moment at
                // or before now. For example, an end time one hour ago gives false, and the loop
                // moves on to the next feature.
                if (attrs.ends?.isInTheFuture() != false) {
                    // Keep areas without an end time or that have not ended yet
                } else {
                    continue
                }
            } // else, the attributes value is missing so assume it's valid

            // This stays null when the feature has no geometry, so the area is still kept, with a
            // null polygon list rather than an empty one.
            var polygons: List<FireWeatherAreaPolygon>? = null

            val rings = feature.geometry?.rings
            if (rings != null) {
                polygons = ArrayList(rings.size)
                for (ring: List<DoubleArray> in rings) {
                    // Encode the polygon points into a polyline string
                    val polygonPoints = ArrayList<LatLng>(ring.size)
                    for (point: DoubleArray in ring) {
                        // Points arrive as [longitude, latitude], while LatLng takes latitude
                        // first, so the point [-120.5, 38.2] becomes LatLng(38.2, -120.5).
                        val longitude = point[0]
                        val latitude = point[1]
                        polygonPoints.add(LatLng(latitude, longitude))
                    }
                    // Each ring becomes one compact string, which is the only form in which
                    // FireWeatherAreaPolygon keeps the vertices.
                    val encodedPolygonPoints = PolyUtil.encode(polygonPoints)

                    // Save the points from this polygon and continue
                    val areaPolygon = FireWeatherAreaPolygon(encodedPolygonPoints)
                    polygons.add(areaPolygon)
                }
            }

            // Store details about the fire weather area
            val area = FireConditionsArea(
                capId = attrs?.capId ?: "",
                issuance = attrs?.issuance ?: "",
                onset = attrs?.onset ?: "",
                expiration = attrs?.expiration ?: "",
                ends = attrs?.ends ?: "",
                prodType = attrs?.prodType ?: "",
                polygons = polygons?.toMutableList()
            )
            // Every feature that passes the end-time check adds one area, even one with no
            // attributes or geometry, so capId and the other fields may be empty strings.
            conditionsAreas.add(area)
        }

        val doneParseTime = System.currentTimeMillis()
        // Example: a request built at 1000 ms, with parsing from 1400 to 1450 ms, logs request 400
        // ms, parsing 50 ms and overall 450 ms.
        val queryTime = startParseTime - startTime
        val parseTime = doneParseTime - startParseTime
        val overallTime = doneParseTime - startTime
        Log.d(TAG, "FireWeatherAreasRequest done. " +
                "len=${dataString.length}, " +
                "count=${conditionsAreas.size}, " +
                "overall ${overallTime} ms, " +
                "request ${queryTime} ms, " +
                "parsing ${parseTime} ms")

        // The cache entry from the headers is attached, but with caching turned off in init the
        // queue does not store it.
        return Response.success(FireConditionsInfo(conditionsAreas), cacheEntry)
    }

    companion object {
        /**
         * Returns the query URL for the Red Flag Warning / Fire Weather Watch areas
         */
        private fun getUrl(context: Context): String {
            // The query filters on the message type and asks for the fields that Attributes maps,
            // plus the message type, in JSON form. It is built once, when the constructor passes
            // it to Request.
            val url = "https://mapservices.weather.noaa.gov/eventdriven/rest/services/WWA/watch_warn_adv/MapServer/1" + "/query?" +
                    "where=msg_type+LIKE+%27RFW%27" +
                    "&outFields=msg_type%2Cprod_type%2Cexpiration%2Cissuance%2Conset%2Ccap_id%2Cends" +
                    "&outSR=4326" +
                    "&f=pjson"
            Log.d(TAG, url)
            return url
        }

        private const val TAG = "FireWeatherAreasRequest"
    }

    // Success arrives through deliverResponse and failure through the error listener given to the
    // Request constructor; the Volley error itself is not passed on.
    interface FireWeatherAreaListener {
        fun onFireWeatherAreaDownloadSucceeded(fireWeatherList: FireConditionsInfo)

        fun onFireWeatherAreaDownloadFailed()
    }

    class FireWeatherAreaPolygon(
        // Polygon vertices as an encoded polyline string
        @SerializedName(value="perimeterPoints")
        val perimeterPoints: String): Serializable

    class FireConditionsArea(
        // Appended to the alert URL
        @SerializedName(value="cap_id")
        var capId: String,

        @SerializedName(value="issuance")
        var issuance: String,

        @SerializedName(value="onset")
        val onset: String,

        @SerializedName(value="expiration")
        val expiration: String,

        @SerializedName(value="ends")
        var ends: String,

        @SerializedName(value="prod_type")
        var prodType: String,

        @SerializedName("polygon")
        val polygons: List<FireWeatherAreaPolygon>?): Serializable

    class FireConditionsInfo(
        @SerializedName("list")
        val list: List<FireConditionsArea>): Serializable
}

/**
 * Appends capId directly to the base alert URL, so an area parsed without attributes has an empty
 * capId and gets only the base URL.
 */
fun FireConditionsArea.url(context: Context) =
    FirebaseHelper.getNwsWeatherAlertUrl(context) + capId

/**
 * The comparison is exact and case-sensitive, so an empty or differently worded prodType is
 * neither a warning nor a watch.
 */
fun FireConditionsArea.isWarning() =
    prodType == "Red Flag Warning"

fun FireConditionsArea.isWatch() =
    prodType == "Fire Weather Watch"

/**
 * Returns true when the string parses to a time strictly after now, and also when parsing fails. A
 * string that parses to exactly now, or to an earlier time, returns false.
 */
fun String.isInTheFuture(): Boolean {
    // The pattern expects ISO 8601 with an offset, such as "2024-05-01T18:00:00-07:00". XXX
    // accepts "-07:00" and also "Z".
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    // Every successful parse must include an offset, which fixes the instant, so this zone does
    // not change the result.
    sdf.timeZone = TimeZone.getTimeZone("UTC")

    try {
        val date = sdf.parse(this)

        return date?.let {
            val dateInMs = date.time
            val nowInMs = System.currentTimeMillis()
            // This return leaves isInTheFuture directly, not just the let block.
            return dateInMs > nowInMs
        } ?: false
    }
    catch (e: ParseException) {
        Log.e("FireConditionsArea", "Caught exception when reading area expiration time")
        return true // Assume the area is valid
    }
}
