/*
 * Downloads the Inciweb incident feed with Volley and turns the XML body into an IncidentInfo for
 * an InciwebInfoListener. The URL comes from FirebaseHelper when the request is constructed.
 * parseNetworkResponse decodes and parses the body on a worker thread, and deliverResponse then
 * hands the result to onDownloadSucceeded. A Volley error instead goes to onDownloadFailed through
 * the error listener given to the superclass. Elapsed times from construction through parsing are
 * logged.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.annotations.SerializedName

import java.io.ByteArrayInputStream
import java.io.Serializable

class InciwebInfoRequest(
    private val context: Context,
    private val listener: InciwebInfoListener,
) :
    Request<InciwebInfoRequest.IncidentInfo>(
        Method.GET,
        getUrl(context),
        { error -> listener.onDownloadFailed() })
{

    class IncidentInfo(
        @SerializedName("list")
        val incidentList: List<Incident>,
    ) : Serializable

    // The fields are nullable vars because any of them may be missing from the feed, and because
    // InciwebParsingHelper can fill in lat and long afterwards from the description.
    class Incident(
        @SerializedName("title")
        var title: String?,
        @SerializedName("published")
        var published: String?,
        @SerializedName("pubDate")
        var pubDate: String?,
        @SerializedName("georss:point")
        var georssPoint: String?,
        @SerializedName("geo:lat")
        var lat: String?,
        @SerializedName("geo:long")
        var long: String?,
        @SerializedName("link")
        var link: String?,
        @SerializedName("guid")
        var guid: String?,
        @SerializedName("description")
        var description: String?,
    ) : Serializable

    // This is taken at construction, so the logged request time also includes time spent waiting
    // in the queue.
    private val startTime: Long = System.currentTimeMillis()

    interface InciwebInfoListener {
        fun onDownloadFailed()
        fun onDownloadSucceeded(incidentInfo: IncidentInfo)
    }

    init {
        // Volley's response cache is bypassed, so every request goes to the network.
        setShouldCache(false)
    }

    override fun deliverResponse(response: IncidentInfo) {
        listener.onDownloadSucceeded(response)
    }

    // Runs on a Volley worker thread. The body is decoded with the charset from the response
    // headers, or UTF-8 (XML's default) when none is given, then parsed and timed.
    override fun parseNetworkResponse(response: NetworkResponse): Response<IncidentInfo> {

        // The request time runs from construction until parsing starts, and the parsing time
        // covers decoding, XML parsing and wrapping the list.
        val parseStart = System.currentTimeMillis()
        val xmlString =
            String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        val incidents: List<Incident> = parseXmlResponse(xmlString)
        val info = IncidentInfo(incidents)
        val parseEnd = System.currentTimeMillis()

        val time = System.currentTimeMillis()
        Log.d(
            TAG,
            "InciwebInfoRequest done." +
                    " len=" + xmlString.length +
                    ", count=" + info.incidentList.size +
                    ", overall " + (time - startTime) + " ms" +
                    ", request " + (parseStart - startTime) + " ms" +
                    ", parsing " + (parseEnd - parseStart) + " ms"
        )

        return Response.success(info, HttpHeaderParser.parseCacheHeaders(response))
    }

    private fun parseXmlResponse(xml: String): List<Incident> {
        // Parse the XML
        val inputStream = ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8))
        // The decoded text is encoded back into UTF-8 bytes because XmlParser reads from a stream.
        return XmlParser().parse(inputStream)
    }

    companion object {
        private const val TAG = "InciwebInfoRequest"

        /**
         * This lives in the companion because it runs while the superclass constructor arguments
         * are evaluated, before any instance members exist.
         */
        private fun getUrl(context: Context): String {
            val url = FirebaseHelper.getInciwebInfoUrl(context)
            Log.d(TAG, url)
            return url
        }
    }
}
