/*
 * Downloads dry thunderstorm areas as JSON from a NOAA map service with Volley and turns them into
 * a sorted list of areas with encoded polygons. Volley calls parseNetworkResponse off the main
 * thread to decode and filter the features, then deliverResponse hands the result to the listener.
 * Network errors go to the listener's failure callback instead. The private nested classes are
 * Gson shapes for the raw JSON, the public result types are Serializable, and two extension
 * properties classify an area by its dn.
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
import java.io.Serializable
import java.nio.charset.Charset

/**
 * NWS dry thunderstorms data source.
 */
class DryThunderstormRequest(
    private val context: Context,
    private val listener: DryThunderstormListener
) : Request<DryThunderstormRequest.DryThunderstormInfo>(
    Request.Method.GET,
    getUrl(context),
    { error -> listener.onDryThunderstormDownloadFailed() }
) {
    // Taken when the request object is built, so the logged request time includes any wait in the
    // queue, not just the network.
    private val startTime: Long

    interface DryThunderstormListener {
        fun onDryThunderstormDownloadSucceeded(dryThunderstormList: DryThunderstormInfo)
        fun onDryThunderstormDownloadFailed()
    }

    init {
        startTime = System.currentTimeMillis()

        // Don't cache responses
        setShouldCache(false)
    }

    override fun getHeaders(): Map<String, String> {
        return RequestQueueHelper.defaultHeaders
    }

    override fun deliverResponse(response: DryThunderstormInfo) {
        listener.onDryThunderstormDownloadSucceeded(response)
    }

    // Decodes the body with the charset from the response headers, defaulting to UTF-8. It then
    // keeps a feature only when its expire is missing or passes isEndTimeInTheFuture, and its dn
    // is not "0".
    override fun parseNetworkResponse(response: NetworkResponse): Response<DryThunderstormInfo> {
        val parseStartTime = System.currentTimeMillis()
        val data = String(
            response.data,
            Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
        )

        val areasResponse =
            Gson().fromJson(data, FireWeatherAreasResponse::class.java)

        // Parse out the data we're interested in
        val fireWeatherAreas = ArrayList<DryThunderstormArea>()
        for (feature in areasResponse.features) {
            if (feature.attributes?.expire == null || feature.attributes!!.expire!!.isEndTimeInTheFuture()) {
                if (feature.attributes?.dn != "0") {
                    // Polygons stay null, not empty, when the feature carries no rings.
                    var polygons: MutableList<DryThunderstormAreaPolygon>? =
                        null
                    if (feature.geometry?.rings != null) {
                        polygons = ArrayList()
                        for (ring in feature.geometry!!.rings) {
                            val boundaries = ArrayList<LatLng>()
                            for (coordinates in ring) {
                                // Service points are [longitude, latitude] pairs in WGS84, so the
                                // indices are swapped for LatLng; for example, [-120.5, 38.2]
                                // becomes LatLng(38.2, -120.5).
                                boundaries.add(LatLng(coordinates[1], coordinates[0]))
                            }
                            // Each ring becomes one encoded polyline string.
                            val encodedPath = PolyUtil.encode(boundaries)
                            polygons.add(
                                DryThunderstormAreaPolygon(
                                    encodedPath
                                )
                            )
                        }
                    }
                    // Missing attribute values become empty strings, so the area fields are never
                    // null.
                    fireWeatherAreas.add(
                        DryThunderstormArea(
                            feature.attributes?.dn ?: "",
                            feature.attributes?.valid ?: "",
                            feature.attributes?.expire ?: "",
                            polygons
                        )
                    )
                }
            }
        }

        // Sort areas by their numeric dn value
        if (fireWeatherAreas.size > 1) {
            // Sorted numerically, so dn "10" comes after "8", whereas a string sort would put it
            // first.
            fireWeatherAreas.sortBy { it.dn.toInt() }
        }
        val parseEndTime: Long = System.currentTimeMillis()
        Log.d(
            TAG, "DryThunderstormRequest done." +
                    " len=" + data.length +
                    ", count=" + fireWeatherAreas.size +
                    ", overall " + (parseEndTime - startTime) + " ms" +
                    ", request " + (parseStartTime - startTime) + " ms" +
                    ", parsing " + (parseEndTime - parseStartTime) + " ms"
        )
        val fireWeatherInfo =
            DryThunderstormInfo(fireWeatherAreas)
        // Caching was turned off in init, so Volley does not store this response even though cache
        // headers are parsed here.
        return Response.success(
            fireWeatherInfo,
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }

    // Gson shape of the top-level JSON; the default empty list leaves features empty when the key
    // is absent.
    private class FireWeatherAreasResponse {
        @SerializedName("features")
        var features: List<Feature> = listOf()
    }

    private class Feature {
        @SerializedName("geometry")
        var geometry: Geometry? = null

        @SerializedName("attributes")
        var attributes: Attributes? = null
    }

    class Attributes {
        // The valid and expire properties are in the yyyyMMddHHmm format
        @SerializedName("dn")
        var dn: String? = null

        @SerializedName("valid")
        var valid: String? = null

        @SerializedName("expire")
        var expire: String? = null
    }

    private class Geometry {
        /**
         * Each ring is a list of coordinate pairs, each a two-element array.
         */
        @SerializedName("rings")
        var rings: List<List<DoubleArray>> = listOf()
    }

    class DryThunderstormInfo(@SerializedName("list") val list: List<DryThunderstormArea>) :
        Serializable

    // Serializable so that an area can be put into a Bundle, as the detail dialog does; the
    // SerializedName keys name its fields when Gson writes it.
    class DryThunderstormArea(
        @SerializedName("dn")
        var dn: String,
        @SerializedName("valid")
        var valid: String,
        @SerializedName("expire")
        val expire: String,
        @SerializedName("polygons")
        val polygons: List<DryThunderstormAreaPolygon>?
    ) : Serializable

    // perimeterPoints holds the encoded polyline produced in parseNetworkResponse.
    class DryThunderstormAreaPolygon(@SerializedName("perimeterPoints") val perimeterPoints: String) :
        Serializable

    companion object {
        /**
         * Builds a query for every feature of the service layer, asking only for the dn, valid and
         * expire fields, with geometry in WGS84 and a JSON response.
         */
        private fun getUrl(context: Context): String {
            val config = "fire_weather/SPC_firewx/MapServer/2"
            val region = "1%3D1" // no bounding box query
            val outFields = "dn%2Cvalid%2Cexpire"
            val outSpatialReference = "4326" // WKID for WGS84
            val format = "pjson"
            val url =
                ("https://mapservices.weather.noaa.gov/vector/rest/services/" +
                        config +
                        "/query?" +
                        "where=" + region +
                        "&outFields=" + outFields +
                        "&outSR=" + outSpatialReference +
                        "&f=" + format)
            Log.d(TAG, url)
            return url
        }

        private const val TAG: String = "DryThunderstormRequest"
    }
}

/**
 * dn is compared as text, so a value such as "05" matches neither property.
 */
val DryThunderstormRequest.DryThunderstormArea.isIsolatedDryThunderstorms: Boolean
    get() = dn == "5"
val DryThunderstormRequest.DryThunderstormArea.isScatteredDryThunderstorms: Boolean
    get() = dn == "8"
