/*
 * Downloads a zipped KML file of smoke polygons with Volley and turns it into a serializable
 * SmokeInfo list. The URL comes from FirebaseHelper at construction, and any Volley error goes
 * straight to the listener's failure callback. parseNetworkResponse unzips the first archive
 * entry, runs the KML parser and passes the folders of the first top-level container to parse,
 * which builds one Smoke per polygon placemark. Volley then hands the list to deliverResponse.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import com.google.maps.android.data.kml.KmlContainer
import com.google.maps.android.data.kml.PublicKmlParser

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Network request to download smoke information as compressed KML.
 */
class SmokeInfoRequest(
    context: Context, private val listener: SmokeInfoListener
) : Request<SmokeInfoRequest.SmokeInfo>(
    Method.GET, getUrl(context), { listener.onSmokeInfoDownloadFailed() }) {

    companion object {
        private const val TAG = "SmokeInfoRequest"

        /**
         * This is evaluated as a superclass constructor argument, so it must live in the companion
         * rather than on the instance.
         */
        private fun getUrl(context: Context): String {
            return FirebaseHelper.getSmokeInfoUrl(context).also {
                Log.d(TAG, it)
            }
        }
    }

    init {
        // Volley neither answers this request from its cache nor stores the response.
        setShouldCache(false)
    }

    /** Callback interface for delivering the result of a request. */
    interface SmokeInfoListener {
        /**
         * The failure callback is wired in the constructor as the Volley error listener and
         * receives no error detail.
         */
        fun onSmokeInfoDownloadSucceeded(smokeInfo: SmokeInfo)
        fun onSmokeInfoDownloadFailed()
    }

    /** A list of smoke polygon details. */
    class SmokeInfo(
        @SerializedName("list") val list: List<Smoke>) : Serializable

    /** Details of a smoke polygon. */
    class Smoke(
        @SerializedName("name") val name: String,
        @SerializedName("startTime") val startTime: Long,
        @SerializedName("endTime") val endTime: Long,
        @SerializedName("density") val density: Int,
        @SerializedName("satellite") val satellite: String,
        @SerializedName("polygon") var polygon: SmokePolygon) : Serializable

    /** Ordered list of points representing the exterior perimeter of a polygon. */
    class SmokePolygon(
        @SerializedName("pts") val perimeterPoints: List<SerializableLatLng>): Serializable

    override fun deliverResponse(response: SmokeInfo) {
        listener.onSmokeInfoDownloadSucceeded(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<SmokeInfo> {
        // Unzip.
        val zipIn = ZipInputStream(ByteArrayInputStream(response.data))
        // This moves the stream to the first entry in the archive, and only that entry is read.
        zipIn.getNextEntry()

        // Extract unzipped data.
        val bos = ByteArrayOutputStream()
        // Reads in 16 KB chunks until read returns -1 at the end of the entry, writing only the
        // bytes actually read.
        val buffer = ByteArray(16384)
        var read = zipIn.read(buffer, 0, buffer.size)
        while (read != -1) {
            bos.write(buffer, 0, read)
            read = zipIn.read(buffer, 0, buffer.size)
        }
        bos.flush()

        // Parse KML.
        val xmlParser = createXmlParser(ByteArrayInputStream(bos.toByteArray()))
        val kmlParser = PublicKmlParser(xmlParser)
        kmlParser.parseKml()
        // Takes the first top-level container and returns its child containers, each a folder of
        // placemarks for parse.
        val kmlContainers = kmlParser.getContainers().iterator().next().getContainers()

        // Return smoke info.
        return Response.success(
            SmokeInfo(parse(kmlContainers)), HttpHeaderParser.parseCacheHeaders(response))
    }

    // Uses each folder's name as the name of every smoke in it. Each placemark's description
    // supplies the start and end times and the satellite text. Only polygon placemarks become
    // Smoke entries, with density set to 1.
    private fun parse(smokeInfoFolders: Iterable<KmlContainer>): List<Smoke> {
        val smokeList = arrayListOf<Smoke>()
        smokeInfoFolders.forEach {
            val name = it.getProperty("name")
            // A folder named Legend is skipped along with all its placemarks.
            if (name != "Legend") {
                var startMillis: Long
                var endMillis: Long
                // This is the primary format: month/day/year, a space, then hours and minutes as
                // four digits, read as UTC.
                val formatter =
                    SimpleDateFormat("MM/dd/yyyy HHmm", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC") }
                it.placemarks.forEach { placemark ->
                    val description = placemark.getProperty("description")
                    val startTimeString = substringBetween(description, "Start Time: ", "UTC")
                    startMillis = try {
                        formatter.parse(startTimeString)?.time ?: 0
                    } catch (e1: ParseException) {
                        try {
                            // The fallback format is a four-digit year followed by a three-digit
                            // day of year, then hours and minutes in UTC. If both formats fail,
                            // the time is 0, which the detail dialog treats as absent.
                            SimpleDateFormat("yyyyDDD HHmm", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC") }
                                .parse(startTimeString)?.time ?: 0
                        } catch (e2: ParseException) {
                            Log.e(
                                TAG, "Failed to parse date," +
                                    " falling back to 0: $startTimeString")
                            0
                        }
                    }
                    val endTimeString = substringBetween(description, "End Time: ", "UTC")
                    endMillis = try {
                        formatter.parse(endTimeString)?.time ?: 0
                    } catch (e1: ParseException) {
                        try {
                            SimpleDateFormat("yyyyDDD HHmm", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC") }
                                .parse(endTimeString)?.time ?: 0
                        } catch (e2: ParseException) {
                            Log.e(
                                TAG, "Failed to parse date," +
                                    " falling back to 0: $endTimeString")
                            0
                        }
                    }
                    // Takes the text after the satellite label up to the closing div tag, or an
                    // empty string if either token is missing.
                    val satellite =
                        substringBetween(description, "Satellite:", "</div>")

                    if (placemark.geometry.geometryType == "Polygon") {
                        val geometryObject = placemark.geometry.geometryObject
                        // The first ring of the polygon is its outer boundary.
                        val outerRing = (geometryObject
                            as ArrayList<ArrayList<LatLng>>).first()
                        // The points are copied into SerializableLatLng so the polygon can travel
                        // in a Bundle with the rest of the Smoke.
                        val points = outerRing.map { latLng ->
                            SerializableLatLng(latLng.latitude, latLng.longitude) }
                        val polygon = SmokePolygon(points)
                        smokeList.add(
                            Smoke(name, startMillis, endMillis, 1, satellite, polygon))
                    }
                }
            }
        }
        return smokeList
    }

    /**
     * Extracts a substring between two other strings.
     * @param originalString the string to extract from
     * @param startToken the string indicating the beginning of the substring
     * @param endToken the string indicating the end of the substring
     * @return a substring between the startToken and endToken, or an empty string
     */
    private fun substringBetween(
        originalString: String, startToken: String, endToken: String): String {
        // Example: for "a[b ]c" with tokens "[" and "]", startIndex is 1 and the value starts at
        // 2. The end token is found at 4, so substring(2, 4) trimmed gives "b". The end search
        // starts after the start token, so an earlier end token is ignored.
        val startIndex = originalString.indexOf(startToken)
        if (startIndex == -1) return ""
        val valStartIndex = startIndex + startToken.length
        val valEndIndex = originalString.indexOf(endToken, valStartIndex)
        if (valEndIndex == -1) return ""
        return originalString.substring(valStartIndex, valEndIndex).trim()
    }

    /**
     * Initializes an xml pull parser using the given stream as input.
     */
    @Throws(XmlPullParserException::class)
    fun createXmlParser(stream: InputStream): XmlPullParser {
        // Initialize xml pull parser factory.
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        // Parse.
        val xmlParser = factory.newPullParser()
        // A null encoding lets the parser detect the encoding from the document itself.
        xmlParser.setInput(stream, null)
        return xmlParser
    }
}
