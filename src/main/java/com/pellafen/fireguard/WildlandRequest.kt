/*
 * Fetches the wildland incident feed with one Volley GET request and hands the result to a
 * WildlandListener as a Serializable list of incidents. The URL is built in the companion object
 * from the base address returned by FirebaseHelper, with a query for every record, before the
 * instance exists. When the response arrives, parseNetworkResponse decodes the bytes, lets Gson
 * fill the WildlandResponse, Feature, Attributes and Geometry holders, and flattens each feature
 * into a WildlandIncident. Volley then passes that result to deliverResponse, which forwards it to
 * onDownloadSucceeded, while errors reach onDownloadFailed through the error listener given in the
 * constructor. Caching is turned off, and each run logs its timing measured from when the request
 * object was created.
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
 * Downloads Wildland Fires
 */
class WildlandRequest constructor(private val context: Context, private val listener: WildlandListener) : Request<WildlandRequest.WildlandInfo>(
        Method.GET, getUrl(context), Response.ErrorListener { listener.onDownloadFailed() }) {

    /** Log statistics */
    private val startTime = System.currentTimeMillis()

    // Callers implement this to receive the outcome: either the parsed WildlandInfo, or a failure
    // call that carries no error details because the constructor's error listener drops the
    // VolleyError.
    interface WildlandListener {
        /** Called when download succeeds */
        fun onDownloadSucceeded(wildlandInfo: WildlandInfo)

        /** Called when download fails */
        fun onDownloadFailed()
    }

    // Volley reads this flag when it dispatches the request, so it must be set here before the
    // request is added to a queue.
    init {
        // Responses are not cached
        setShouldCache(false)
    }

    // Volley calls this with the value wrapped by Response.success in parseNetworkResponse, so
    // whatever that method builds is exactly what the listener receives.
    override fun deliverResponse(response: WildlandInfo) {
        listener.onDownloadSucceeded(response)
    }

    // Volley calls this once the body has arrived. Its return value decides what deliverResponse
    // later gets.
    override fun parseNetworkResponse(response: NetworkResponse): Response<WildlandInfo> {
        // This marks the end of the network phase. Because startTime is taken at construction, the
        // "request" figure also includes any time the request waited in the queue.
        val downloadTime = System.currentTimeMillis()

        // Generate response
        val jsonContent = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        // Gson creates WildlandResponse through its no-argument constructor, so a payload with no
        // "features" key keeps the empty default list and produces an empty WildlandInfo.
        val wildlandResponse = Gson().fromJson(jsonContent, WildlandResponse::class.java)

        // Each feature becomes one incident, in the same order. Coordinates prefer the geometry
        // point and fall back field by field to the attribute values. For example, if a feature
        // has geometry {x: -120.5} but no y, the incident gets longitude -120.5 and the
        // InitialLatitude attribute as its latitude. A feature with no attributes yields an
        // incident whose fields are all null apart from any geometry coordinates.
        val wildlandFires = wildlandResponse.features.map { feature ->
            WildlandIncident(
                    feature.attributes?.incidentName,
                    feature.geometry?.y ?: feature.attributes?.initialLatitude,
                    feature.geometry?.x ?: feature.attributes?.initialLongitude,
                    feature.attributes?.calculatedAcres,
                    feature.attributes?.containmentDateTime,
                    feature.attributes?.controlDateTime,
                    feature.attributes?.dailyAcres,
                    feature.attributes?.discoveryAcres,
                    feature.attributes?.fireBehaviorGeneral,
                    feature.attributes?.fireBehaviorGeneral1,
                    feature.attributes?.fireBehaviorGeneral2,
                    feature.attributes?.fireBehaviorGeneral3,
                    feature.attributes?.fireCause,
                    feature.attributes?.fireCauseGeneral,
                    feature.attributes?.fireCauseSpecific,
                    feature.attributes?.fireDepartmentId,
                    feature.attributes?.fireDiscoveryDateTime,
                    feature.attributes?.fireMgmtComplexity,
                    feature.attributes?.fireOutDateTime,
                    feature.attributes?.gacc,
                    feature.attributes?.incidentManagementOrganization,
                    feature.attributes?.incidentShortDescription,
                    feature.attributes?.initialResponseAcres,
                    feature.attributes?.initialResponseDateTime,
                    feature.attributes?.percentContained,
                    feature.attributes?.predominantFuelGroup,
                    feature.attributes?.predominantFuelModel,
                    feature.attributes?.primaryFuelModel,
                    feature.attributes?.secondaryFuelModel,
                    feature.attributes?.totalIncidentPersonnel,
                    feature.attributes?.createdBySystem,
                    feature.attributes?.modifiedBySystem,
                    feature.attributes?.organizationalAssessment,
                    feature.attributes?.createdOnDateTime,
                    feature.attributes?.modifiedOnDateTime,
                    feature.attributes?.source,
                    feature.attributes?.complexName,
            )
        }

        // The list is wrapped in a single Serializable object so it can be passed on as one value.
        val wildlandInfo = WildlandInfo(wildlandFires)

        val doneTime = System.currentTimeMillis()
        // With startTime=1000, downloadTime=1600 and doneTime=1750, the log shows overall 750 ms
        // and request 600 ms. Parsing reads the clock again rather than reusing doneTime, so it
        // shows at least 150 ms.
        Log.d(TAG, "WildlandRequest done." +
                " len=${jsonContent.length}" +
                ", count=${wildlandResponse.features.size}" +
                ", overall ${doneTime - startTime} ms" +
                ", request ${downloadTime - startTime} ms" +
                ", parsing ${System.currentTimeMillis() - downloadTime} ms")

        // parseCacheHeaders still builds an entry from the response headers, but because
        // shouldCache is false, Volley does not store it.
        return Response.success(wildlandInfo, HttpHeaderParser.parseCacheHeaders(response))
    }

    // getUrl has to live here because it is called while the superclass constructor arguments are
    // evaluated, before any instance field exists.
    companion object {
        private const val TAG = "WildlandRequest"
        /** Builds the query URL for all incidents with all fields as JSON */
        private fun getUrl(context: Context): String {
            // The query string is appended after a literal "?", so the base URL from
            // FirebaseHelper must not carry a query string of its own.
            val url = FirebaseHelper.getWildlandUrl(context) + "?where=1%3D1&outFields=*&f=json"
            // Logs the full request URL under TAG at debug level on every construction.
            Log.d(TAG, url)
            return url
        }
    }

    // Holds the feature's point. parseNetworkResponse reads y as latitude and x as longitude.
    class Geometry {
        @SerializedName("x")
        var x: Double? = null
        @SerializedName("y")
        var y: Double? = null
    }

    // Mirrors the service's attribute keys. Gson matches these names exactly, so a key spelled
    // differently in the payload simply leaves that property null without raising an error.
    class Attributes {
        @SerializedName("IncidentName")
        var incidentName: String? = null

        @SerializedName("InitialLatitude")
        var initialLatitude: Double? = null

        @SerializedName("InitialLongitude")
        var initialLongitude: Double? = null

        @SerializedName("CalculatedAcres")
        var calculatedAcres: Double? = null

        /**
         * All the date-time properties keep the raw number as received. Nothing in this file
         * converts them to dates.
         */
        @SerializedName("ContainmentDateTime")
        var containmentDateTime: Long? = null

        @SerializedName("ControlDateTime")
        var controlDateTime: Long? = null

        @SerializedName("DailyAcres")
        var dailyAcres: Double? = null

        @SerializedName("DiscoveryAcres")
        var discoveryAcres: Double? = null

        @SerializedName("FireBehaviorGeneral")
        var fireBehaviorGeneral: String? = null

        @SerializedName("FireBehaviorGeneral1")
        var fireBehaviorGeneral1: String? = null

        @SerializedName("FireBehaviorGeneral2")
        var fireBehaviorGeneral2: String? = null

        @SerializedName("FireBehaviorGeneral3")
        var fireBehaviorGeneral3: String? = null

        @SerializedName("FireCause")
        var fireCause: String? = null

        @SerializedName("FireCauseGeneral")
        var fireCauseGeneral: String? = null

        @SerializedName("FireCauseSpecific")
        var fireCauseSpecific: String? = null

        /**
         * The JSON key here is "FireDepartmentID" in capitals, unlike the camel-case property
         * name, and WildlandIncident repeats that same key.
         */
        @SerializedName("FireDepartmentID")
        var fireDepartmentId: String? = null

        @SerializedName("FireDiscoveryDateTime")
        var fireDiscoveryDateTime: Long? = null

        @SerializedName("FireMgmtComplexity")
        var fireMgmtComplexity: String? = null

        @SerializedName("FireOutDateTime")
        var fireOutDateTime: Long? = null

        @SerializedName("GACC")
        var gacc: String? = null

        @SerializedName("IncidentManagementOrganization")
        var incidentManagementOrganization: String? = null

        @SerializedName("IncidentShortDescription")
        var incidentShortDescription: String? = null

        @SerializedName("InitialResponseAcres")
        var initialResponseAcres: Double? = null

        @SerializedName("InitialResponseDateTime")
        var initialResponseDateTime: Long? = null

        /**
         * This property and totalIncidentPersonnel are typed as String. Gson's string adapter also
         * accepts a JSON number and stores its text, so 45 becomes "45".
         */
        @SerializedName("PercentContained")
        var percentContained: String? = null

        @SerializedName("PredominantFuelGroup")
        var predominantFuelGroup: String? = null

        @SerializedName("PredominantFuelModel")
        var predominantFuelModel: String? = null

        @SerializedName("PrimaryFuelModel")
        var primaryFuelModel: String? = null

        @SerializedName("SecondaryFuelModel")
        var secondaryFuelModel: String? = null

        @SerializedName("TotalIncidentPersonnel")
        var totalIncidentPersonnel: String? = null

        @SerializedName("CreatedBySystem")
        var createdBySystem: String? = null

        @SerializedName("ModifiedBySystem")
        var modifiedBySystem: String? = null

        @SerializedName("OrganizationalAssessment")
        var organizationalAssessment: String? = null

        /**
         * These two keys carry a "_dt" suffix that the property names drop. WildlandIncident uses
         * the same keys, so both classes must change together.
         */
        @SerializedName("CreatedOnDateTime_dt")
        var createdOnDateTime: Long? = null

        @SerializedName("ModifiedOnDateTime_dt")
        var modifiedOnDateTime: Long? = null

        @SerializedName("Source")
        var source: String? = null

        @SerializedName("CpxName")
        var complexName: String? = null
    }

    // One entry of the features array. Either part stays null when its key is missing, which is
    // why every read in parseNetworkResponse goes through a safe call.
    class Feature {
        @SerializedName("attributes")
        var attributes: Attributes? = null

        @SerializedName("geometry")
        var geometry: Geometry? = null
    }

    // The root of the parsed payload. Only "features" is read, and any other top-level keys are
    // ignored by Gson.
    class WildlandResponse {
        @SerializedName("features")
        var features: List<Feature> = listOf()
    }

    // Every element is a WildlandIncident whose fields are Double, Long or String, so the whole
    // list can be written with Java serialization.
    class WildlandInfo(@SerializedName("list") val list: List<WildlandIncident>) : Serializable

    // A flat copy of one feature. It reuses the attribute keys, so Gson writes it back out with
    // the service's names. InitialLatitude and InitialLongitude may hold geometry coordinates
    // rather than the attributes of those names.
    class WildlandIncident (
            @SerializedName("IncidentName") var incidentName: String?,
            @SerializedName("InitialLatitude") var initialLatitude: Double?,
            @SerializedName("InitialLongitude") var initialLongitude: Double?,
            @SerializedName("CalculatedAcres") var calculatedAcres: Double?,
            @SerializedName("ContainmentDateTime") var containmentDateTime: Long?,
            @SerializedName("ControlDateTime") var controlDateTime: Long?,
            @SerializedName("DailyAcres") var dailyAcres: Double?,
            @SerializedName("DiscoveryAcres") var discoveryAcres: Double?,
            @SerializedName("FireBehaviorGeneral") var fireBehaviorGeneral: String?,
            @SerializedName("FireBehaviorGeneral1") var fireBehaviorGeneral1: String?,
            @SerializedName("FireBehaviorGeneral2") var fireBehaviorGeneral2: String?,
            @SerializedName("FireBehaviorGeneral3") var fireBehaviorGeneral3: String?,
            @SerializedName("FireCause") var fireCause: String?,
            @SerializedName("FireCauseGeneral") var fireCauseGeneral: String?,
            @SerializedName("FireCauseSpecific") var fireCauseSpecific: String?,
            @SerializedName("FireDepartmentID") var fireDepartmentId: String?,
            @SerializedName("FireDiscoveryDateTime") var fireDiscoveryDateTime: Long?,
            @SerializedName("FireMgmtComplexity") var fireMgmtComplexity: String?,
            @SerializedName("FireOutDateTime") var fireOutDateTime: Long?,
            @SerializedName("GACC") var gacc: String?,
            @SerializedName("IncidentManagementOrganization") var incidentManagementOrganization: String?,
            @SerializedName("IncidentShortDescription") var incidentShortDescription: String?,
            @SerializedName("InitialResponseAcres") var initialResponseAcres: Double?,
            @SerializedName("InitialResponseDateTime") var initialResponseDateTime: Long?,
            @SerializedName("PercentContained") var percentContained: String?,
            @SerializedName("PredominantFuelGroup") var predominantFuelGroup: String?,
            @SerializedName("PredominantFuelModel") var predominantFuelModel: String?,
            @SerializedName("PrimaryFuelModel") var primaryFuelModel: String?,
            @SerializedName("SecondaryFuelModel") var secondaryFuelModel: String?,
            @SerializedName("TotalIncidentPersonnel") var totalIncidentPersonnel: String?,
            @SerializedName("CreatedBySystem") var createdBySystem: String?,
            @SerializedName("ModifiedBySystem") var modifiedBySystem: String?,
            @SerializedName("OrganizationalAssessment") var organizationalAssessment: String?,
            @SerializedName("CreatedOnDateTime_dt") var createdOnDateTime: Long?,
            @SerializedName("ModifiedOnDateTime_dt") var modifiedOnDateTime: Long?,
            @SerializedName("Source") var source: String?,
            @SerializedName("CpxName") var complexName: String?,
    ) : Serializable
}
