/*
 * Downloads the fire-camera list from a feature-query service and hands it to a listener.
 * Construction builds the URL, turns off caching and records a start time. Volley then calls
 * parseNetworkResponse on a worker thread, which decodes the JSON through the private
 * CamerasResponse and Feature shapes into Camera objects. deliverResponse passes the resulting
 * Cameras to onFireCameraDownloadSucceeded, while failures of the request reach
 * onFireCameraDownloadFailed through the error listener given to the superclass.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class FireCameraRequest(private val context: Context, private val listener: FireCameraListener)
    : Request<FireCameraRequest.Cameras>(Method.GET, getUrl(context),
        com.android.volley.Response.ErrorListener { listener.onFireCameraDownloadFailed() })
{
    // Taken at construction, so the logged request time also counts the time the request spent
    // waiting in the queue.
    private val startTime = System.currentTimeMillis()

    init {
        // Each request goes to the network rather than to Volley's response cache.
        setShouldCache(false)
    }

    interface FireCameraListener {
        fun onFireCameraDownloadFailed()
        fun onFireCameraDownloadSucceeded(cameras: Cameras)
    }

    override fun deliverResponse(response: Cameras) {
        listener.onFireCameraDownloadSucceeded(response)
    }

    // Runs on a Volley worker thread, so the JSON parse stays off the main thread. The logged
    // times split the overall elapsed time into waiting plus fetching, then parsing.
    override fun parseNetworkResponse(response: NetworkResponse): com.android.volley.Response<Cameras> {
        val t0 = System.currentTimeMillis()
        // Decodes with the charset from the response headers, or UTF-8 (JSON's encoding) when
        // none is given.
        val json = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        val camerasResponse = Gson().fromJson(json, CamerasResponse::class.java)
        // Flattens each feature to its attributes object, keeping the server's order.
        val cameras = camerasResponse.features.map { it.attributes!! }
        val t1 = System.currentTimeMillis()
        Log.d(TAG, "FireCameraRequest done. len=${json.length}, count=${cameras.size}, overall ${t1-startTime} ms, request ${t0-startTime} ms, parsing ${System.currentTimeMillis()-t0} ms")

        return com.android.volley.Response.success(Cameras(cameras), HttpHeaderParser.parseCacheHeaders(response))
    }

    companion object {
        private val TAG = "FireCameraRequest"

        /**
         * Lives in the companion because its result is a superclass constructor argument, which
         * cannot use instance members. The query asks only for fire cameras and the six fields
         * that Camera maps, without geometry.
         */
        private fun getUrl(context: Context): String {
            val url = FirebaseHelper.getFireCameraUrl(context) + "?where=CameraType=%27Fire%27&outFields=Location%2CLatitude%2CLongitude%2CView_Direction%2CThumbnail_URL%2CWebcam_URL&objectIds=&time=&geometry=&geometryType=esriGeometryEnvelope&inSR=&spatialRel=esriSpatialRelIntersects&resultType=none&distance=0.0&units=esriSRUnit_Meter&returnGeodetic=false&returnGeometry=false&returnCentroid=false&featureEncoding=esriDefault&multipatchOption=xyFootprint&maxAllowableOffset=&geometryPrecision=&outSR=&datumTransformation=&applyVCSProjection=false&returnIdsOnly=false&returnUniqueIdsOnly=false&returnCountOnly=false&returnExtentOnly=false&returnQueryGeometry=false&returnDistinctValues=false&cacheHint=false&orderByFields=&groupByFieldsForStatistics=&outStatistics=&having=&resultOffset=&resultRecordCount=&returnZ=false&returnM=false&returnExceededLimitFeatures=true&quantizationParameters=&sqlFormat=none&f=json&token="
            Log.d(TAG, url)
            return url
        }
    }

    private class CamerasResponse {
        @SerializedName("features")
        var features: List<Feature> = emptyList()
    }

    private class Feature {
        @SerializedName("attributes")
        var attributes: Camera? = null
    }

    // The keys must match the server's field names exactly, as the query asks for them, because
    // Gson keys are case-sensitive. Missing fields keep their defaults.
    class Camera(
        @SerializedName("Location") var location: String = "", @SerializedName("Latitude") var latitude: Double = 0.0,
        @SerializedName("Longitude") var longitude: Double = 0.0, @SerializedName("View_Direction") var viewDirection: String = "",
        @SerializedName("Thumbnail_URL") var thumbnailUrl: String = "", @SerializedName("Webcam_URL") var webcamUrl: String = "") : Serializable

    // Wraps the list in one Serializable object so it can be handed on whole.
    class Cameras(@field:SerializedName("list") val list: List<Camera>) : Serializable
}
