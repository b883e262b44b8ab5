/*
 * Downloads the fire weather outlook as JSON with Volley, keeps the areas that have not expired
 * and whose dn is not "0", and hands them to a listener sorted by numeric dn. Gson maps the body
 * into private mirror classes. parseNetworkResponse turns each feature's rings into encoded
 * polyline strings inside Serializable result classes. Volley calls parseNetworkResponse on a
 * worker thread, then deliverResponse, which calls the listener's success callback; request errors
 * reach the failure callback instead. The extension functions test an area's dn and whether an
 * expire timestamp is still ahead.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Request.Method
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.maps.android.PolyUtil
import com.pellafen.fireguard.FireWeatherOutlookRequest.FireWeatherOutlookArea
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The error listener given to the base Request ignores the VolleyError, so callers learn only that
 * the download failed.
 */
class FireWeatherOutlookRequest(
    private val context: Context,
    private val listener: FireWeatherOutlookListener
) : Request<FireWeatherOutlookRequest.FireWeatherOutlookInfo>(
    Method.GET, getUrl(context), { error: VolleyError? ->
        listener.onFireWeatherOutlookDownloadFailed()
    }
) {
    // Captured when the request object is built, so the logged "request" time includes any wait in
    // the queue, not only the network transfer.
    private val startTime: Long = System.currentTimeMillis()

    interface FireWeatherOutlookListener {
        fun onFireWeatherOutlookDownloadSucceeded(fireWeatherList: FireWeatherOutlookInfo)
        fun onFireWeatherOutlookDownloadFailed()
    }

    init {
        // With caching off, each run of this request downloads the current outlook.
        setShouldCache(false)
    }

    override fun getHeaders(): Map<String, String> {
        return RequestQueueHelper.defaultHeaders
    }

    override fun deliverResponse(response: FireWeatherOutlookInfo) {
        listener.onFireWeatherOutlookDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<FireWeatherOutlookInfo> {
        val startParseTime = System.currentTimeMillis()
        // Decodes the body with the charset named in the response headers, falling back to UTF-8
        // when none is given.
        val jsonString = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        val areasResponse = Gson().fromJson(jsonString, FireWeatherAreasResponse::class.java)

        val areas = mutableListOf<FireWeatherOutlookArea>()

        for (feature in areasResponse.features) {
            // A missing expire value counts as still valid, and so does one that fails to parse. A
            // feature is dropped only when its expire time does not lie in the future.
            val isStillValid = feature.attributes?.expire?.isEndTimeInTheFuture() ?: true
            if (!isStillValid) {
                continue
            }
            // Compared as a string, so only the exact text "0" is skipped; a null dn passes
            // through.
            if (feature.attributes?.dn == "0") {
                continue  // no risk
            }

            // Each vertex arrives as [lng, lat], so the indexes are swapped to build LatLng(lat,
            // lng) before PolyUtil encodes the whole ring into one polyline string. A feature with
            // no geometry gets null polygons.
            val areaPolygons = feature.geometry?.rings?.map { ring ->
                val encodedPath = PolyUtil.encode(ring.map { LatLng(it[1], it[0]) })
                FireWeatherOutlookAreaPolygon(encodedPath)
            }
            val fireWeatherOutlookArea = FireWeatherOutlookArea(
                dn = feature.attributes?.dn ?: "",
                valid = feature.attributes?.valid ?: "",
                expire = feature.attributes?.expire ?: "",
                polygons = areaPolygons?.toMutableList()
            )
            areas.add(fireWeatherOutlookArea)
        }

        // Order the areas from least dangerous to most dangerous
        if (areas.size > 1) {
            // Sorts by number rather than by text: dn values "10", "5", "8" come out as 5, 8, 10,
            // while a string sort would put "10" first. sortBy is stable, so areas with equal dn
            // keep their response order.
            areas.sortBy { it.dn.toInt() }
        }

        val endTime = System.currentTimeMillis()
        Log.d(
            TAG, "FireWeatherOutlookRequest done. len=" + jsonString.length + ", count=" + areas.size +
                    ", overall " + (endTime - startTime) + " ms" +
                    ", request " + (startParseTime - startTime) + " ms" +
                    ", parsing " + (endTime - startParseTime) + " ms"
        )
        val info = FireWeatherOutlookInfo(
            list = areas
        )
        return Response.success(info, HttpHeaderParser.parseCacheHeaders(response))
    }

    // The JSON used to create the objects in the following classes needs to be compatible.
    private class FireWeatherAreasResponse {
        @SerializedName("features") var features: List<Feature> = emptyList()
    }

    private class Feature {
        @SerializedName("geometry") var geometry: Geometry? = null
        @SerializedName("attributes") var attributes: Attributes? = null
    }

    private class Geometry {
        // 1st level is area, 2nd is vertices, 3rd is lng/lat
        @SerializedName("rings") var rings: List<List<DoubleArray>> = emptyList()
    }

    class Attributes {
        @SerializedName("dn") var dn: String? = null
        @SerializedName("valid") var valid: String? = null
        @SerializedName("expire") var expire: String? = null
    }

    class FireWeatherOutlookInfo(
        @SerializedName("list") val list: List<FireWeatherOutlookArea>
    ) : Serializable {
    }

    class FireWeatherOutlookArea(
        @SerializedName("dn") var dn: String,
        @SerializedName("valid") var valid: String,
        @SerializedName("expire") val expire: String,
        @SerializedName("polygons") val polygons: List<FireWeatherOutlookAreaPolygon>?
    ) : Serializable {
    }

    class FireWeatherOutlookAreaPolygon(
        @SerializedName("perimeterPoints") val perimeterPoints: String
    ) : Serializable {
    }

    companion object {
        private const val TAG = "FireWeatherOutlookRequest"

        private fun getUrl(context: Context): String {
            val url = "https://mapservices.weather.noaa.gov/vector/rest/services/fire_weather/SPC_firewx/MapServer/1/query?where=1%3D1&outFields=dn%2Cvalid%2Cexpire&outSR=4326&f=pjson"
            Log.d(TAG, url)
            return url
        }
    }
}

/**
 * These checks compare dn as an exact string, so a value such as "10.0" matches none of them.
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

/**
 * Parses the string as a yyyyMMddHHmm timestamp and returns true only when that instant is
 * strictly after now, so a time equal to the current millisecond counts as expired.
 */
fun String.isEndTimeInTheFuture(): Boolean {
    // Example endTime = "202303172200"
    val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US).also {
        // Fixing the zone to UTC means the same string maps to the same instant whatever the
        // device's time zone is.
        it.timeZone = TimeZone.getTimeZone("UTC")
    }
    try {
        val date = simpleDateFormat.parse(this) ?: return false
        return date.time > System.currentTimeMillis()
    } catch (e: ParseException) {
        // If for some reason we can't parse the end time, then keep the polygons visible
        Log.e("OutlookRequest", "Caught exception when reading area expiration time")
        return true
    }
}
