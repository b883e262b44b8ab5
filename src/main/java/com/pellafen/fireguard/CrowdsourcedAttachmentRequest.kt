/*
 * Fetches the attachment list for one crowdsourced report with a Volley GET and hands the result
 * to a listener. The constructor builds the request URL, and init turns off caching and records
 * the start time. On the response, parseNetworkResponse decodes the JSON with Gson into the nested
 * response, group and info classes. It then maps each info to an Attachment with a download URL
 * and logs timings. deliverResponse forwards the built list to
 * onCrowdsourcedAttachmentDownloadSucceeded, and any request error goes to
 * onCrowdsourcedAttachmentDownloadFailed with no details.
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

class CrowdsourcedAttachmentRequest(
    private val context: Context,
    private val listener: CrowdsourcedAttachmentListener,
    reportId: String
) : Request<CrowdsourcedAttachmentRequest.CrowdsourcedAttachmentInfo>(
    Method.GET, getUrl(context, reportId),
    {
        /**
         * The Volley error object is ignored, so the listener only learns that the download
         * failed.
         */
        listener.onCrowdsourcedAttachmentDownloadFailed()
    })
{
    companion object {
        private const val TAG = "CrowdsourcedAttachmentRequest"

        private fun getUrl(context: Context, reportId: String): String {
            val url = (
                FirebaseHelper.getCrowdSourcedInfoUrl(context) +
                "Attachments?globalIds=" +
                reportId +
                "&f=json"
            )
            Log.d(TAG, url)
            return url
        }
    }

    // Assigned in init, so the request time measured below includes time spent waiting in the
    // queue, not just the network call.
    private val startTime: Long

    override fun deliverResponse(response: CrowdsourcedAttachmentInfo) {
        listener.onCrowdsourcedAttachmentDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<CrowdsourcedAttachmentInfo> {
        val afterNetworkTime = System.currentTimeMillis()
        val responseString = String(
            response.data,
            charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
        )

        val attachmentResponse: CrowdsourcedAttachmentResponse = Gson().fromJson(
            responseString, CrowdsourcedAttachmentResponse::class.java)

        val infoList = mutableListOf<Attachment>()
        // A base URL such as ".../0/query" becomes ".../0/", and one without that suffix stays as
        // it is. With parentObjectId 42 and id "7", the URL is then ".../0/42/attachments/7".
        val baseUrl = FirebaseHelper.getCrowdSourcedInfoUrl(context).removeSuffix("query")
        for (group in attachmentResponse.attachmentGroups) {
            val infos = group.attachmentInfos
            // Groups whose attachmentInfos is missing contribute nothing rather than failing.
            if (infos != null) for (info in infos) {
                val url = "$baseUrl${group.parentObjectId}/attachments/${info.id}"
                // Entries without a name get the placeholder "Attachment".
                val name = info.name ?: "Attachment"
                infoList.add(Attachment(name, url))
            }
        }

        val end = System.currentTimeMillis()
        val overallTime = end - startTime
        val requestTime = afterNetworkTime - startTime
        // This reads the clock again instead of using end, so it can differ slightly from overall
        // minus request.
        val parsingTime = System.currentTimeMillis() - afterNetworkTime
        Log.d(TAG, "CrowdsourcedAttachmentRequest done. " +
                "len=${responseString.length}, count=${infoList.size}, " +
                "overall $overallTime ms, " +
                "request $requestTime ms, " +
                "parsing $parsingTime ms")

        return Response.success(
            CrowdsourcedAttachmentInfo(infoList.toList()),
            HttpHeaderParser.parseCacheHeaders(response))
    }

    interface CrowdsourcedAttachmentListener {
        fun onCrowdsourcedAttachmentDownloadSucceeded(attachmentList: CrowdsourcedAttachmentInfo)
        fun onCrowdsourcedAttachmentDownloadFailed()
    }

    init {
        // Each request gets a fresh response, since nothing is cached.
        setShouldCache(false)
        startTime = System.currentTimeMillis()
    }

    class CrowdsourcedAttachmentResponse {
        @SerializedName("attachmentGroups")
        var attachmentGroups: List<AttachmentGroup> = listOf()
    }

    class AttachmentGroup {
        @SerializedName("parentObjectId")
        var parentObjectId: Long? = null
        @SerializedName("attachmentInfos")
        var attachmentInfos: List<AttachmentInfo>? = null
    }

    class AttachmentInfo {
        @SerializedName("id")
        var id: String? = null
        @SerializedName("name")
        var name: String? = null
    }

    class CrowdsourcedAttachmentInfo(val list: List<Attachment>)

    class Attachment(val name: String, val url: String)
}
