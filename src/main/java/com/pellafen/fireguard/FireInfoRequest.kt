/*
 * Downloads current wildfire perimeters as a Volley request to an ArcGIS feature service, limited
 * to perimeters that intersect the monitored areas. The companion builds the query URL from
 * MonitoredAreas JSON while the superclass is constructed. parseNetworkResponse decodes the body
 * with Gson into private mirror classes and turns each feature into a Serializable Fire whose
 * rings become encoded polylines. deliverResponse then passes the FireInfo to the listener, and
 * any network or parse error goes to the listener's failure method through the error listener
 * given to the superclass.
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
import java.net.URLEncoder

/**
 * The URL is computed once, in the superclass constructor call, so later changes to monitored
 * areas only take effect in a new request.
 */
class FireInfoRequest(
    // Necessary for getting geometry from monitored areas
    private val context: Context,
    private val listener: FirePerimeterListener
) : Request<FireInfoRequest.FireInfo>(Method.GET, getUrl(context), Response.ErrorListener { listener.onFireInfoDownloadFailed() }) {
    // Taken at construction, so the logged "request" time covers queueing as well as the network
    // round trip.
    private val startTime = System.currentTimeMillis()

    init {
        // Volley neither reads this request from its cache nor stores its response, so each run
        // hits the network.
        setShouldCache(false)
    }

    // The initializer gives an empty list when the body has no "features" key, which yields an
    // empty FireInfo rather than a failure.
    private class NifcFireInfoResponse {
        @SerializedName("features")
        var features: List<Feature> = ArrayList()
    }

    private class Feature {
        @SerializedName("attributes")
        var attributes: Attributes? = null

        @SerializedName("geometry")
        var geometry: Geometry? = null
    }

    // Every field is nullable because any attribute may be missing; parseNetworkResponse replaces
    // absent values with "" or 0.
    private class Attributes {
        @SerializedName("poly_IncidentName")
        var incidentName: String? = null

        @SerializedName("poly_GISAcres")
        var gisAcres: Double? = null

        @SerializedName("irwin_FireCause")
        var cause: String? = null

        @SerializedName("poly_CreateDate")
        var createDate: Long? = null

        @SerializedName("poly_DateCurrent")
        var dateCurrent: Long? = null

        @SerializedName("poly_PolygonDateTime")
        var polygonDateTime: Long? = null

        @SerializedName("poly_MapMethod")
        var mapMethod: String? = null

        @SerializedName("irwin_FireBehaviorGeneral")
        var behaviorGeneral: String? = null

        @SerializedName("irwin_FireBehaviorGeneral1")
        var behaviorGeneral1: String? = null

        @SerializedName("irwin_FireBehaviorGeneral2")
        var behaviorGeneral2: String? = null

        @SerializedName("irwin_FireBehaviorGeneral3")
        var behaviorGeneral3: String? = null

        @SerializedName("irwin_PrimaryFuelModel")
        var primaryFuelModel: String? = null

        @SerializedName("irwin_SecondaryFuelModel")
        var secondaryFuelModel: String? = null

        @SerializedName("irwin_TotalIncidentPersonnel")
        var personnel: String? = null
    }

    // Each ring is a list of [longitude, latitude] pairs, since the query asks for output in
    // spatial reference 4326.
    private class Geometry {
        @SerializedName("rings")
        var rings: List<List<DoubleArray>> = ArrayList()
    }

    // The output types carry their own JSON keys, so their serialized form does not depend on the
    // service's field names.
    class FireInfo(
        @SerializedName("list")
        val list: List<Fire>
    ) : Serializable

    class Fire(
        @SerializedName("fireName")
        var fireName: String,

        @SerializedName("acres")
        var acres: Double,

        @SerializedName("cause")
        var cause: String,

        @SerializedName("createDate")
        var createDate: Long,

        @SerializedName("dateCurrent")
        var dateCurrent: Long,

        @SerializedName("perimeterDate")
        var perimeterDate: Long,

        @SerializedName("mapMethod")
        var mapMethod: String,

        @SerializedName("behavior")
        var behavior: String,

        @SerializedName("behavior1")
        var behavior1: String,

        @SerializedName("behavior2")
        var behavior2: String,

        @SerializedName("behavior3")
        var behavior3: String,

        @SerializedName("fuelModelPrimary")
        var primaryFuelModel: String? = null,

        @SerializedName("fuelModelSecondary")
        var secondaryFuelModel: String? = null,

        @SerializedName("personnel")
        var personnel: String? = null,

        @SerializedName("polygons")
        var polygons: List<FirePolygon>
    ) : Serializable

    // perimeterPoints holds a ring in Google's encoded polyline format; holes is filled only for
    // outer rings.
    class FirePolygon(
        @SerializedName("perimeterPoints")
        val perimeterPoints: String,

        @SerializedName("holePolygons")
        var holes: MutableList<FirePolygon> = ArrayList()
    ) : Serializable

    override fun deliverResponse(response: FireInfo) {
        listener.onFireInfoDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<FireInfo> {
        val parsingStartTime = System.currentTimeMillis()
        // The charset comes from the Content-Type header, or is UTF-8, JSON's encoding, when none
        // is given.
        val respString = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        // A malformed body makes Gson throw here. A body that parses to null would fail when
        // fireInfoResponse.features is read.
        val fireInfoResponse = Gson().fromJson(respString, NifcFireInfoResponse::class.java)
        // Runs on Volley's worker thread, so mapping every feature here keeps that work off the
        // delivery thread.
        val list = fireInfoResponse.features.map { feature ->
            val polygons = mutableListOf<FirePolygon>()

            // Tracks the latest clockwise ring. For rings [A cw, B ccw, C cw, D ccw] the result is
            // [A with hole B, C with hole D]; a counterclockwise ring before any clockwise one is
            // dropped because this is still null.
            var outerPolygon: FirePolygon? = null
            feature.geometry?.rings?.forEach {
                val path = ArrayList<LatLng>(it.size)
                // Index 1 is latitude and index 0 longitude; a pair with fewer than two values
                // throws, which fails the whole response.
                it.forEach { coords ->
                    path.add(LatLng(coords[1], coords[0]))
                }
                // Counterclockwise rings are holes in the preceding outer ring
                val isHole = PolygonHelper.isCounterclockwise(it)
                val polygon = FirePolygon(perimeterPoints = PolyUtil.encode(path))
                if (isHole) {
                    // The hole is attached after the outer polygon was added, which works because
                    // holes is a mutable list shared by reference.
                    outerPolygon?.holes?.add(polygon)
                } else {
                    outerPolygon = polygon
                    polygons.add(polygon)
                }
            }

            // The fuel model and personnel fields are nullable in Fire, yet this parser always
            // fills them, with "" when missing.
            Fire(
                fireName = feature.attributes?.incidentName ?: "",
                acres = feature.attributes?.gisAcres ?: 0.0,
                cause = feature.attributes?.cause ?: "",
                createDate = feature.attributes?.createDate ?: 0,
                dateCurrent = feature.attributes?.dateCurrent ?: 0,
                perimeterDate = feature.attributes?.polygonDateTime ?: 0,
                mapMethod = feature.attributes?.mapMethod ?: "",
                behavior = feature.attributes?.behaviorGeneral ?: "",
                behavior1 = feature.attributes?.behaviorGeneral1 ?: "",
                behavior2 = feature.attributes?.behaviorGeneral2 ?: "",
                behavior3 = feature.attributes?.behaviorGeneral3 ?: "",
                primaryFuelModel = feature.attributes?.primaryFuelModel ?: "",
                secondaryFuelModel = feature.attributes?.secondaryFuelModel ?: "",
                personnel = feature.attributes?.personnel ?: "",
                polygons = polygons
            )
        }
        val endTime = System.currentTimeMillis()
        // Overall runs from construction to the end of parsing, split into time before parsing
        // began and the parsing itself.
        Log.d(TAG, "FireInfoRequest done. len=${respString.length}, count=${list.size}, " +
                "overall ${endTime - startTime} ms, request ${parsingStartTime - startTime} ms, parsing ${endTime - parsingStartTime} ms")
        // The cache entry is attached, but with caching disabled Volley does not store it.
        return Response.success(FireInfo(list), HttpHeaderParser.parseCacheHeaders(response))
    }

    interface FirePerimeterListener {
        fun onFireInfoDownloadSucceeded(fireInfo: FireInfo)
        /**
         * Receives no error details; any Volley error, including a parse exception, ends here.
         */
        fun onFireInfoDownloadFailed()
    }

    companion object {
        private const val TAG = "FireInfoRequest"

        /**
         * The service returns all attributes (outFields=*) for perimeters intersecting the
         * monitored-area polygon, with input and output in WGS84 latitude and longitude (4326), as
         * Esri JSON.
         */
        private fun getUrl(context: Context): String {
            val url = "https://services" +
                    "3.arcgis.com/" +
                    "T4QMspbfLg3qTGWY/arcgis/rest/services/WFIGS_Interagency_Perimeters_Current/FeatureServer/0/query?where=" +
                    getWhere() +
                    "&outFields=*&geometry=" +
                    getGeometry(context) +
                    "&geometryType=esriGeometryPolygon&spatialRel=esriSpatialRelIntersects&inSR=4326&outSR=4326&f=json"
            Log.d(TAG, url)
            return url
        }

        private fun getWhere(): String {
            // "1=1" is always true, so the where clause filters nothing and the geometry filter
            // does the selecting.
            return URLEncoder.encode("1=1", "utf-8")
        }

        private fun getGeometry(context: Context): String {
            // The JSON contains braces, quotes and commas that must be percent-encoded to sit in a
            // query string.
            return URLEncoder.encode(MonitoredAreas.getAllAsJson(context), "utf-8")
        }
    }
}
