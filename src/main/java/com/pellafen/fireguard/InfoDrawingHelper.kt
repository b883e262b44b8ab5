/*
 * Draws stored fire, weather, camera, hotspot and satellite data onto a GoogleMap as separate
 * layers. Most public draw functions first check the layer's user preference, and most also check
 * the data's age, both via Preferences. When a layer is off or stale they empty the matching view
 * model list and return; otherwise they fill the input fields of a private AsyncTask and start it.
 * Each task reads its data in doInBackground off the main thread. In onPostExecute, on the main
 * thread, it adds markers, circles, polygons, heat map tiles or polylines, tags each shape with a
 * letter and a list index, and stores the list in the view model.
 */
package com.pellafen.fireguard

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.util.Log
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.google.maps.android.heatmaps.WeightedLatLng
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Holds no state of its own: everything a draw needs lives in the fields of the task it creates,
 * so each call gets a fresh task and separate calls do not share results.
 */
object InfoDrawingHelper {
    private const val TAG = "InfoDrawingHelper"

    /**
     * Unlike most layers there is no age check here, and the view model is required. When the
     * preference is on, the positions are computed in the background and satellitePositions is set
     * once drawing is done.
     */
    fun drawSatelliteOrbitalTracks(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel
    ) {
        if (!Preferences.shouldShowSatellites(context)) {
            viewModel.satellitePositions = emptyList()
            return
        }

        val getSatellitePositionsTask = GetSatellitePositionsTask()
        getSatellitePositionsTask.map = map
        getSatellitePositionsTask.context = context
        getSatellitePositionsTask.viewModel = viewModel
        // THREAD_POOL_EXECUTOR lets this task run alongside the other layer tasks instead of
        // queueing behind them on AsyncTask's default serial executor; each draw function below
        // starts its task the same way.
        getSatellitePositionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * No preference or age check gates this layer, so the task always runs.
     * secondaryTextDrawFunction is called after drawing with the count of hotspots that passed the
     * filter, before the count is capped for display.
     */
    fun drawHotspots(
            map: GoogleMap,
            monitoredAreaId: Int,
            context: Context,
            secondaryTextDrawFunction: (Int) -> Unit,
            viewModel: EditActivityViewModel? = null
    ) {
        val task = DeserializeHotspotsTask()
        task.map = map
        task.monitoredAreaId = monitoredAreaId
        task.context = context
        task.viewModel = viewModel
        task.secondaryTextDrawFunction = secondaryTextDrawFunction
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawCrowdsourcedInfo(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        // Both early returns empty the view model list, so callers see an empty layer rather than
        // data from an earlier draw.
        if (!Preferences.shouldShowCrowdsourcedInfoLayer(context)) {
            viewModel?.crowdsourcedInfo = emptyList()
            return
        }
        if (Preferences.isCrowdsourcedInfoTooOld(context)) {
            Log.d(TAG, "Crowdsourced info too old to show")
            viewModel?.crowdsourcedInfo = emptyList()
            return
        }

        val task = DeserializeCrowdsourcedInfoTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawFirePerimeters(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowFirePerimetersLayer(context)) {
            viewModel?.fires = emptyList()
            return
        }
        if (Preferences.isFirePerimeterInfoTooOld(context)) {
            Log.d(TAG, "Fire perimeter data too old to show")
            viewModel?.fires = emptyList()
            return
        }

        val task = DeserializeFirePerimetersTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawSmokePerimeters(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowSmokeInfoLayer(context)) {
            viewModel?.smokes = emptyList()
            return
        }
        if (Preferences.isSmokeInfoTooOld(context)) {
            Log.d(TAG, "KML smoke data too old to show")
            viewModel?.smokes = emptyList()
            return
        }

        val task = DeserializeSmokePerimetersTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawInciwebPins(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowInciwebIncidents(context)) {
            viewModel?.inciwebIncidents = emptyList()
            return
        }

        if (Preferences.isIncidentInfoTooOld(context)) {
            Log.e(TAG, "Inciweb data too old to show")
            viewModel?.inciwebIncidents = emptyList()
            return
        }

        val task = DeserializeInciwebIncidentsTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawWildland(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowWildland(context)) {
            viewModel?.wildland = emptyList()
            return
        }

        // Uses the same age check as drawInciwebPins, so the two layers go stale at the same time.
        if (Preferences.isIncidentInfoTooOld(context)) {
            Log.e(TAG, "Inciweb data too old to show")
            viewModel?.wildland = emptyList()
            return
        }

        val task = DeserializeWildlandTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawCanadaActiveFirePins(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowCanadaActiveFires(context)) {
            viewModel?.canadaActiveFires = emptyList()
            return
        }

        if (Preferences.isCanadaActiveFireInfoTooOld(context)) {
            Log.d(TAG, "Canada active fire data too old to show")
            viewModel?.canadaActiveFires = emptyList()
            return
        }

        val task = DeserializeCanadaActiveFiresTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawCalFirePins(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowCalFireIncidents(context)) {
            viewModel?.calFireIncidents = emptyList()
            return
        }

        if (Preferences.isCalFireIncidentInfoTooOld(context)) {
            Log.d(TAG, "Cal Fire data too old to show")
            viewModel?.calFireIncidents = emptyList()
            return
        }

        val task = DeserializeCalFireIncidentsTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawFireConditionWarningAreas(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        // The task starts if either watch areas or warning areas are enabled; each area kind is
        // filtered again against its own preference in onPostExecute.
        if (!Preferences.shouldShowFireWeatherWatchAreas(context) &&
                !Preferences.shouldShowFireWeatherWarningAreas(context)) {
            viewModel?.conditionWarningAreas = emptyList()
            return
        }

        if (Preferences.isConditionWarningAreasInfoTooOld(context)) {
            Log.d(TAG, "Conditions watch/warning area data too old to show")
            viewModel?.conditionWarningAreas = emptyList()
            return
        }

        val task = DeserializeFireConditionWarningAreasTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawFireWeatherOutlookAreas(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowFireWeatherOutlookAreas(context)) {
            viewModel?.fireWeatherOutlookAreas = emptyList()
            return
        }

        if (Preferences.isFireWeatherOutlookInfoTooOld(context)) {
            Log.d(TAG, "Fire weather outlook area data too old to show")
            viewModel?.fireWeatherOutlookAreas = emptyList()
            return
        }

        val task = DeserializeFireWeatherOutlookAreasTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawDryThunderstormAreas(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowDryThunderstormAreas(context)) {
            viewModel?.dryThunderstormAreas = emptyList()
            return
        }

        if (Preferences.isDryThunderstormInfoTooOld(context)) {
            Log.d(TAG, "Dry thunderstorm area data too old to show")
            viewModel?.dryThunderstormAreas = emptyList()
            return
        }

        val task = DeserializeDryThunderstormAreasTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun drawCameras(
            map: GoogleMap,
            context: Context,
            viewModel: EditActivityViewModel? = null
    ) {
        if (!Preferences.shouldShowFireCameras(context)) {
            viewModel?.cameras = emptyList()
            return
        }

        if (Preferences.isFireCamerasTooOld(context)) {
            Log.d(TAG, "Camera data too old to show")
            viewModel?.cameras = emptyList()
            return
        }

        val task = DeserializeCamerasTask()
        task.map = map
        task.context = context
        task.viewModel = viewModel
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Reads stored crowdsourced reports
    private class DeserializeCrowdsourcedInfoTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        /**
         * Needed on both threads: for reading stored data in the background and for resolving
         * colors while drawing.
         */
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var crowdsourcedInfo: CrowdsourcedInfoRequest.CrowdsourcedInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            // Without a context nothing is read, crowdsourcedInfo stays null and onPostExecute
            // takes its empty branch.
            val context = context ?: return null
            crowdsourcedInfo = Preferences.getCrowdsourcedInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentCrowdsourcedInfo = crowdsourcedInfo

            if (currentCrowdsourcedInfo != null) {
                // The index i counts every entry in the list, including those skipped below, so
                // the tag "Z3" always refers to position 3 of the list handed to the view model.
                currentCrowdsourcedInfo.list.forEachIndexed { i, info ->
                    // Some entries have null lat/long data.
                    if (info.latitude == null || info.longitude == null) {
                        return@forEachIndexed
                    }
                    val latLng = LatLng(info.latitude!!, info.longitude!!)

                    // Update map
                    val markerOptions = MarkerOptions().position(latLng)
                    // The return inside this inline forEachIndexed leaves onPostExecute itself, so
                    // if the context is gone the remaining entries and the view model update are
                    // both skipped.
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(getHueValue(ContextCompat.getColor(context ?: return, R.color.colorCrowdsourced))))
                    markerOptions.zIndex(CROWDSOURCED_REPORT_Z_INDEX)
                    val marker = map?.addMarker(markerOptions)
                    marker?.tag = "Z$i"
                }
                // The full list is stored, skipped entries included, so that a marker's tag index
                // can be used directly as a position in it.
                viewModel?.crowdsourcedInfo = currentCrowdsourcedInfo.list
            } else if (currentCrowdsourcedInfo?.list == null || crowdsourcedInfo?.list?.isEmpty() == true) {
                // Runs when nothing was read at all: a null currentCrowdsourcedInfo makes the
                // first test of the condition true.
                viewModel?.crowdsourcedInfo = emptyList()
            }
        }
    }

    // Reads the last retrieved hotspots for a monitored area
    private class DeserializeHotspotsTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        /**
         * When this is null the filtering block never runs, results stays empty and totalCount
         * stays 0.
         */
        var monitoredAreaId: Int? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null
        /**
         * Called at the end of onPostExecute, so it runs on the main thread with the final count.
         */
        var secondaryTextDrawFunction: ((Int) -> Unit)? = null

        // Output
        private var results = listOf<Hotspot>()
        /**
         * Count after filtering and before the display cap, passed to secondaryTextDrawFunction.
         */
        private var totalCount = 0

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            // Because && binds tighter than ||, Suomi NPP and other hotspots always pass, while
            // MODIS, NOAA and GOES hotspots pass only when their own preference is on. Filter is
            // inline, so a missing context returns from doInBackground with results unchanged.
            monitoredAreaId?.let { monitoredAreaId ->
                results = ResultChecker.readLastDataRetrievalResults(context, monitoredAreaId)
                        .filter { hotspot ->
                            hotspot.isSuomiNpp() || hotspot.isOther() ||
                                    hotspot.isModis() && Preferences.shouldShowModisHotspots(this.context ?: return null) ||
                                    hotspot.isNoaa() && Preferences.shouldShowNoaaHotspots(this.context ?: return null) ||
                                    hotspot.isGoes() && Preferences.shouldShowGoesHotspots(this.context ?: return null)
                        }
                totalCount = results.size
                // Keeps the first maxNumHotspotsToShow entries and reverses them. For example,
                // with 500 filtered hotspots and a cap of 200, totalCount is 500, and entries 0 to
                // 199 are drawn starting from entry 199.
                results =
                        results.take(EditActivity.maxNumHotspotsToShow)
                                .reversed()
            }

            return null
        }

        override fun onPostExecute(param: Void?) {
            // Both lists are cleared before drawing, so marker i and hotspotList entry i refer to
            // the same hotspot, which matches the tag "H$i".
            viewModel?.hotspotMarkers?.clear()
            viewModel?.hotspotList?.clear()
            results.forEachIndexed { i, hotspot ->
                // Update map
                (map!!.addMarker(MarkerOptions()
                        .position(LatLng(hotspot.latitude, hotspot.longitude))
                        .icon(EditActivity.getStyledMarker(hotspot, this.context ?: return))
                        .zIndex(HOTSPOT_Z_INDEX)
                ) as Marker).also { marker ->
                    marker.tag = "H$i"
                    viewModel?.hotspotMarkers?.add(marker)

                    // Circle radii are in meters on the ground, so a MODIS hotspot gets a 1000 m
                    // circle and every other kind gets a 375 m one, centered on the marker.
                    val defaultRadius = if (hotspot.isModis()) 1000.0 else 375.0
                    viewModel?.hotspotCircles?.add(drawCircle(
                            map ?: return,
                            marker.position,
                            defaultRadius,
                            hotspot.getMarkerColorAsColorInt()
                    ))
                }
                // Added after the marker so that hotspotList, hotspotMarkers and the tag index
                // stay in the same order.
                viewModel?.hotspotList?.add(hotspot)
            }

            context?.let {
                if (Preferences.shouldShowHeatMap(it) && results.isNotEmpty()) {
                    // Six colors paired with the gradient's six start points 0, .2, .4, .6, .8 and
                    // 1, running from low to high intensity.
                    val colors = intArrayOf(
                            Color.rgb(20, 120, 51), // green
                            Color.rgb(91, 131, 75), // light green
                            Color.rgb(176, 147, 101), // tan
                            Color.rgb(135, 97, 115), // pink
                            Color.rgb(88, 43, 124), // purple
                            Color.rgb(71, 19, 93)   // dark purple
                    )
                    // Weights each point by fire radiative power, so stronger hotspots push the
                    // overlay toward the dark purple end. The tile overlay is drawn at half
                    // opacity with a radius of 40, and it is only added when the preference is on
                    // and there is at least one hotspot.
                    val provider = HeatmapTileProvider.Builder()
                            .weightedData(results.map { hotspot ->
                                WeightedLatLng(
                                        LatLng(hotspot.latitude, hotspot.longitude),
                                        hotspot.fireRadiativePower.toDouble()
                                )
                            })
                            .opacity(0.5)
                            .gradient(Gradient(
                                    colors,
                                    floatArrayOf(0f, .2f, .4f, .6f, .8f, 1f)
                            ))
                            .radius(40)
                            .build()

                    // Added after all markers, and uses only the capped results list rather than
                    // every filtered hotspot.
                    map?.addTileOverlay(TileOverlayOptions().tileProvider(provider))
                }
            }

            // Draw text on main thread
            secondaryTextDrawFunction?.invoke(totalCount)
        }
    }

    // Reads stored Inciweb incidents
    private class DeserializeInciwebIncidentsTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var inciwebIncidents: InciwebInfoRequest.IncidentInfo? = null

        /**
         * The stored incident info is read off the main thread; a missing context leaves
         * inciwebIncidents null, which makes onPostExecute empty the view model list.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            inciwebIncidents = Preferences.getInciwebIncidentInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentInciwebIncidents = inciwebIncidents

            if (currentInciwebIncidents != null) {
                currentInciwebIncidents.incidentList.forEachIndexed { i, incident ->
                    if ((incident.lat?.isBlank() == true) || (incident.long?.isBlank() == true)) {
                        // Blank coordinates are filled in from the incident description, which
                        // sets lat and long on the incident itself. A parse that runs off the end
                        // of the text throws StringIndexOutOfBoundsException, and that entry is
                        // skipped.
                        try {
                            InciwebParsingHelper.parseLatLongFromDescription(incident) // sets lat/long
                        } catch (ignored: StringIndexOutOfBoundsException) {
                            Log.e(TAG, "Failed to get Inciweb lat/long from description")
                            return@forEachIndexed
                        }
                    }
                    // Checked again because parsing the description can return without filling in
                    // the coordinates.
                    if ((incident.lat?.isBlank() == true) || (incident.long?.isBlank() == true)) {
                        Log.e(TAG, "Failed to get Inciweb lat/long. incident=" + incident.title)
                        return@forEachIndexed
                    }
                    // A coordinate that is present but not numeric throws NumberFormatException;
                    // that entry is logged and skipped, and no marker is drawn for it.
                    val latLng = try {
                        LatLng(incident.lat!!.toDouble(), incident.long!!.toDouble())
                    } catch (e: NumberFormatException) {
                        Log.e(TAG, "Couldn't parse Inciweb lat/long value: " + incident.lat + ", " + incident.long)
                        return@forEachIndexed
                    }
                    val markerOptions = MarkerOptions().position(latLng)
                            .zIndex(INCIWEB_Z_INDEX)
                    // Titles are matched case-insensitively. "Smith Prescribed Burn" gets yellow
                    // (hue 60), while "Prescribed Wildfire" and titles with neither word get the
                    // accent color's hue.
                    val markerColorHue = when {
                        incident.title != null && !incident.title!!.contains("wildfire", true) &&
                                (incident.title!!.contains("prescribed", true) ||
                                        incident.title!!.contains("baer", true)) -> 60f // yellow
                        else -> getHueValue(ContextCompat.getColor(context ?: return, R.color.colorAccent))
                    }
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(markerColorHue))
                    val marker = map?.addMarker(markerOptions)
                    // The tag "N$i" uses the index into the full incident list that is stored in
                    // the view model below.
                    marker!!.tag = "N$i"
                }
                viewModel?.inciwebIncidents = currentInciwebIncidents.incidentList
            } else if (currentInciwebIncidents?.incidentList == null || inciwebIncidents?.incidentList?.isEmpty() == true) {
                viewModel?.inciwebIncidents = emptyList()
            }
        }
    }

    /**
     * Reads stored wildland incidents and draws a pin at each incident's initial position.
     */
    private class DeserializeWildlandTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var wildlandInfo: WildlandRequest.WildlandInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            wildlandInfo = Preferences.getWildlandInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentWildlandInfo = wildlandInfo

            if (currentWildlandInfo != null) {
                currentWildlandInfo.list.forEachIndexed { i, incident ->
                    if (incident.initialLatitude == null || incident.initialLongitude == null) {
                        return@forEachIndexed
                    }

                    // Entries with a null initial latitude or longitude were skipped above, so
                    // both non-null assertions hold here.
                    val latLng = LatLng(incident.initialLatitude!!, incident.initialLongitude!!)
                    val markerOptions = MarkerOptions().position(latLng)
                            .zIndex(WILDLAND_Z_INDEX)
                    // Every wildland pin uses the fixed hue 330 rather than a color resource,
                    // unlike the Inciweb and Canada pins.
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(330f))
                    val marker = map?.addMarker(markerOptions)
                    marker!!.tag = "L$i"
                }
                viewModel?.wildland = currentWildlandInfo.list
            } else if (currentWildlandInfo?.list == null || wildlandInfo?.list?.isEmpty() == true) {
                viewModel?.wildland = emptyList()
            }
        }
    }

    // Reads stored Canada active fires
    private class DeserializeCanadaActiveFiresTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var canadaActiveFireInfo: CanadaActiveFiresRequest.CanadaActiveFireInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            canadaActiveFireInfo = Preferences.getCanadaActiveFireInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentCanadaActiveFireInfo = canadaActiveFireInfo

            if (currentCanadaActiveFireInfo != null) {
                // No coordinate check is made here: every incident in the list gets a pin with the
                // accent color's hue and the tag "A$i".
                currentCanadaActiveFireInfo.incidentList.forEachIndexed { i, incident ->
                    val latLng = LatLng(incident.latitude, incident.longitude)
                    val markerOptions = MarkerOptions().position(latLng)
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(getHueValue(ContextCompat.getColor(context ?: return, R.color.colorAccent))))
                    markerOptions.zIndex(CANADA_INCIDENT_Z_INDEX)
                    val marker = map?.addMarker(markerOptions)
                    marker!!.tag = "A$i"
                }
                viewModel?.canadaActiveFires = currentCanadaActiveFireInfo.incidentList
            } else if (currentCanadaActiveFireInfo?.incidentList == null || canadaActiveFireInfo?.incidentList?.isEmpty() == true) {
                viewModel?.canadaActiveFires = emptyList()
            }
        }
    }

    // Reads stored Cal Fire incidents
    private class DeserializeCalFireIncidentsTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var calFireIncidents: CalFireInfoRequest.CalFireInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            calFireIncidents = Preferences.getCalFireIncidentInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentCalFireIncidents = calFireIncidents

            if (currentCalFireIncidents != null) {
                currentCalFireIncidents.incidentList.forEachIndexed { i, incident ->
                    try {
                        // Blank coordinates are skipped. A null or non-numeric value throws
                        // instead, and is caught below.
                        if (incident.latitude?.isBlank() == true || incident.longitude?.isBlank() == true) {
                            return@forEachIndexed
                        }
                        // The blank check above only catches strings that are present but empty. A
                        // null coordinate throws NullPointerException and a non-numeric one throws
                        // NumberFormatException; both are caught for this entry alone, so the loop
                        // goes on.
                        val latLng = LatLng(
                                incident.latitude!!.toDouble(),
                                incident.longitude!!.toDouble()
                        )
                        val markerOptions = MarkerOptions().position(latLng)
                                .zIndex(CAL_FIRE_REPORT_Z_INDEX)
                        // A null type, a type containing "wildfire" or a type equal to "fire"
                        // (case-insensitive) gets the alternate accent hue. Any other type, for
                        // example "Vegetation", gets yellow (hue 60).
                        val markerColorHue = when {
                            incident.type?.contains("wildfire", true) != true &&
                                    incident.type?.equals("fire", true) != true &&
                                    incident.type != null -> 60f // yellow
                            else -> getHueValue(ContextCompat.getColor(context ?: return, R.color.alternateAccent))
                        }
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(markerColorHue))
                        val marker = map?.addMarker(markerOptions)
                        marker!!.tag = "C$i"
                    } catch (npe: NullPointerException) {
                        Log.e(TAG, "Caught NPE adding Cal Fire pins")
                    } catch (nfe: NumberFormatException) {
                        Log.e(TAG, "Caught exception parsing Cal Fire pin coordinates")
                    }
                }
                // A copy of the full list is stored, so tag indices match positions even for
                // entries that were skipped or failed.
                viewModel?.calFireIncidents = currentCalFireIncidents.incidentList.toList()
            } else if (currentCalFireIncidents?.incidentList == null || calFireIncidents?.incidentList?.isEmpty() == true) {
                viewModel?.calFireIncidents = emptyList()
            }
        }
    }

    // Reads stored fire perimeters
    private class DeserializeFirePerimetersTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var fireInfo: FireInfoRequest.FireInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            fireInfo = Preferences.getFirePerimeterInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentFireInfo = fireInfo

            if (currentFireInfo != null) {
                // A fire may have several polygons, and every polygon of fire i gets the same tag
                // "F$i", so a tap on any of them leads back to one fire.
                currentFireInfo.list.forEachIndexed { i, fire ->
                    if (!fire.polygons.isNullOrEmpty()) {
                        fire.polygons?.forEach { fireFeature ->
                            if (fireFeature.perimeterPoints.isNullOrBlank()) {
                                // A blank perimeterPoints string marks the older data format,
                                // which has no encoded polyline to draw.
                                Log.d(TAG, "Ignoring old format perimeters")
                                viewModel?.fires = emptyList()
                            } else {
                                // perimeterPoints holds an encoded polyline string, which
                                // PolyUtil.decode turns into LatLng points. The outline is dashed,
                                // with 20 px dashes and 2 px gaps, so fire perimeters stand apart
                                // from the solid-edged weather areas.
                                val polygonOptions = PolygonOptions()
                                        .addAll(PolyUtil.decode(fireFeature.perimeterPoints))
                                        .strokeWidth(4f)
                                        .strokePattern(listOf(Dash(20f), Gap(2f)))
                                        .zIndex(FIRE_PERIMETER_Z_INDEX)
                                polygonOptions.fillColor(ContextCompat.getColor(context ?: return, R.color.firePerimeterFill))
                                // Each hole is decoded the same way and cut out of the filled area
                                // of the polygon.
                                fireFeature.holes.forEach {
                                    polygonOptions.addHole(PolyUtil.decode(it.perimeterPoints))
                                }
                                val polygon = map?.addPolygon(polygonOptions)
                                polygon?.isClickable = true
                                polygon?.tag = "F$i"
                            }
                        }
                    } else {
                        Log.e(TAG, "Skipping fire perimeter, no polygons available to draw")
                    }
                }
                viewModel?.fires = currentFireInfo.list
            } else if (currentFireInfo?.list == null || fireInfo?.list?.isEmpty() == true) {
                viewModel?.fires = emptyList()
            }
        }
    }

    private class DeserializeSmokePerimetersTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var smokeInfo: SmokeInfoRequest.SmokeInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            smokeInfo = Preferences.getSmokeInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentSmokeInfo = smokeInfo

            if (currentSmokeInfo != null) {
                currentSmokeInfo.list.forEachIndexed { i, smoke ->
                    val points = smoke.polygon.perimeterPoints.map { it.asLatLng() }
                    // Smoke points are stored as point objects turned into LatLng values with
                    // asLatLng, not as encoded strings. The polygon has no stroke and the lowest
                    // z-index, so it lies under every other layer.
                    val polygon = map?.addPolygon(
                            PolygonOptions()
                                    .addAll(points)
                                    .strokeWidth(0f)
                                    .zIndex(SMOKE_Z_INDEX)
                                    .fillColor(ContextCompat.getColor(context ?: return, R.color.smokeFill))
                    )
                    polygon?.isClickable = true
                    polygon?.tag = "S$i"
                }
                viewModel?.smokes = currentSmokeInfo.list
            } else if (currentSmokeInfo?.list == null || smokeInfo?.list?.isEmpty() == true) {
                viewModel?.smokes = emptyList()
            }
        }
    }

    // Reads stored fire weather watch and warning areas
    private class DeserializeFireConditionWarningAreasTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var conditionsInfo: FireWeatherAreasRequest.FireConditionsInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            conditionsInfo = Preferences.getFireConditionsInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentConditionsInfo = conditionsInfo

            if (currentConditionsInfo != null) {
                // A warning area is skipped when warnings are turned off, and a watch area when
                // watches are turned off. An area that is neither a warning nor a watch is always
                // drawn, with the watch color.
                currentConditionsInfo.list.forEachIndexed { i, area ->
                    // Only show threats selected by the user
                    if (area.isWarning() && !Preferences.shouldShowFireWeatherWarningAreas(context ?: return) ||
                            area.isWatch() && !Preferences.shouldShowFireWeatherWatchAreas(context ?: return)) {
                        return@forEachIndexed
                    }
                    area.polygons?.forEach { polygon ->
                        val latLngs = PolyUtil.decode(polygon.perimeterPoints)

                        // Warning and watch areas get different fills but share
                        // FIRE_WEATHER_Z_INDEX, so where they overlap the later one is drawn on
                        // top.
                        val fillColorRes = if (area.isWarning()) R.color.colorConditionsWarningArea
                        else R.color.colorConditionsWatchArea

                        val warningPolygon = map?.addPolygon(PolygonOptions()
                                .addAll(latLngs)
                                .strokeWidth(1f)
                                .fillColor(ContextCompat.getColor(context ?: return, fillColorRes))
                                .zIndex(FIRE_WEATHER_Z_INDEX)
                        )
                        warningPolygon?.isClickable = true
                        // All polygons of area i share the tag "W$i", an index into the list
                        // stored in the view model.
                        warningPolygon?.tag = "W$i"
                    }
                }
                viewModel?.conditionWarningAreas = currentConditionsInfo.list
            } else if (currentConditionsInfo?.list == null || conditionsInfo?.list?.isEmpty() == true) {
                viewModel?.conditionWarningAreas = emptyList()
            }
        }
    }

    // Reads stored fire weather outlook areas
    private class DeserializeFireWeatherOutlookAreasTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var fireWeatherOutlookInfo: FireWeatherOutlookRequest.FireWeatherOutlookInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            fireWeatherOutlookInfo = Preferences.getFireWeatherOutlookInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentFireWeatherOutlookInfo = fireWeatherOutlookInfo

            if (currentFireWeatherOutlookInfo != null) {
                currentFireWeatherOutlookInfo.list.forEachIndexed { i, area ->
                    area.polygons?.forEach { polygon ->
                        val latLngs = PolyUtil.decode(polygon.perimeterPoints)

                        // The fill checks elevated first and then critical, and anything else gets
                        // the extreme color, so an area for which neither check holds is filled as
                        // extreme.
                        val fillColorRes = when {
                            area.isElevated() -> R.color.fireWeatherOutlookElevated
                            area.isCritical() -> R.color.fireWeatherOutlookCritical
                            else -> R.color.fireWeatherOutlookExtreme
                        }

                        // The z-index checks extreme first, so extreme areas (3) lie above
                        // critical (2), which lie above elevated (1). An area for which no check
                        // holds gets the elevated z-index.
                        val warningPolygon = map?.addPolygon(PolygonOptions()
                                .addAll(latLngs)
                                .strokeWidth(1f)
                                .fillColor(ContextCompat.getColor(context ?: return, fillColorRes))
                                .zIndex(when {
                                    area.isExtreme() -> FIRE_WEATHER_OUTLOOK_Z_INDEX_EXTREME
                                    area.isCritical() -> FIRE_WEATHER_OUTLOOK_Z_INDEX_CRITICAL
                                    else -> FIRE_WEATHER_OUTLOOK_Z_INDEX_ELEVATED
                                })
                        )
                        warningPolygon?.isClickable = true
                        warningPolygon?.tag = "Y$i"
                    }
                }
                viewModel?.fireWeatherOutlookAreas = currentFireWeatherOutlookInfo.list
            } else if (currentFireWeatherOutlookInfo?.list == null || fireWeatherOutlookInfo?.list?.isEmpty() == true) {
                viewModel?.fireWeatherOutlookAreas = emptyList()
            }
        }
    }

    // Reads stored dry thunderstorm areas
    private class DeserializeDryThunderstormAreasTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var dryThunderstormInfo: DryThunderstormRequest.DryThunderstormInfo? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            dryThunderstormInfo = Preferences.getDryThunderstormInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentDryThunderstormInfo = dryThunderstormInfo

            if (currentDryThunderstormInfo != null) {
                currentDryThunderstormInfo.list.forEachIndexed { i, area ->
                    area.polygons?.forEach { polygon ->
                        val latLngs = PolyUtil.decode(polygon.perimeterPoints)

                        // Isolated and scattered dry thunderstorm areas get different fills but
                        // the same z-index as the fire weather areas.
                        val fillColorRes = if (area.isIsolatedDryThunderstorms) R.color.dryThunderstormsIsolated
                        else R.color.dryThunderstormsScattered

                        val dryThunderstormPolygon = map?.addPolygon(PolygonOptions()
                                .addAll(latLngs)
                                .strokeWidth(1f)
                                .fillColor(ContextCompat.getColor(context ?: return, fillColorRes))
                                .zIndex(FIRE_WEATHER_Z_INDEX)
                        )
                        dryThunderstormPolygon?.isClickable = true
                        dryThunderstormPolygon?.tag = "D$i"
                    }
                }
                viewModel?.dryThunderstormAreas = currentDryThunderstormInfo.list
            } else if (currentDryThunderstormInfo?.list == null || dryThunderstormInfo?.list?.isEmpty() == true) {
                viewModel?.dryThunderstormAreas = emptyList()
            }
        }
    }

    /**
     * Reads stored fire camera locations and draws a camera icon marker for each camera that has a
     * location.
     */
    private class DeserializeCamerasTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var cameras: FireCameraRequest.Cameras? = null

        override fun doInBackground(vararg voids: Void): Void? {
            val context = context ?: return null
            cameras = Preferences.getCameraInfo(context)

            return null
        }

        override fun onPostExecute(param: Void?) {
            val currentCameras = cameras

            if (currentCameras != null) {
                // A latitude or longitude of exactly 0.0 is treated as having no location, and
                // that camera gets no marker. Its list index is still used, so the tag "K$i"
                // matches the list stored in the view model.
                currentCameras.list.forEachIndexed { i, camera ->
                    if (camera.latitude == 0.0 || camera.longitude == 0.0) {
                        return@forEachIndexed
                    }
                    val latLng = LatLng(
                            camera.latitude,
                            camera.longitude
                    )
                    val markerOptions = MarkerOptions().position(latLng).zIndex(FIRE_CAMERA_Z_INDEX)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_videocam_black_24dp))
                    val marker = map?.addMarker(markerOptions)
                    marker!!.tag = "K$i"
                }
                viewModel?.cameras = currentCameras.list.toList()
            } else if (currentCameras?.list == null || cameras?.list?.isEmpty() == true) {
                viewModel?.cameras = emptyList()
            }
        }
    }

    // Gets satellite orbital positions
    private class GetSatellitePositionsTask : AsyncTask<Void, Void, Void>() {
        // Input
        var map: GoogleMap? = null
        var context: Context? = null
        var viewModel: EditActivityViewModel? = null

        // Output
        var orbitalMarkers: List<OrbitalMarker>? = null

        /**
         * A missing context returns before any positions are computed, so orbitalMarkers stays
         * null and the view model gets an empty list.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            orbitalMarkers = OrbitalTrackHelper.getOrbitalPositions(context ?: return null)

            return null
        }

        override fun onPostExecute(param: Void?) {
            // Starting at -10 makes abs(i - (-10)) at least 10 for every i of 0 or more, so the
            // first visible position of each satellite always qualifies for the large icon.
            var lastIndexTerra = -10
            var lastIndexNpp = -10
            var lastIndexNoaa = -10

            // Draw a marker for each satellite position
            orbitalMarkers?.forEachIndexed { i, marker ->
                val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                // Overpass times are formatted with the short date and time style in the device's
                // locale and time zone, and the result becomes the marker title after the
                // satellite id.
                dateFormat.timeZone = TimeZone.getDefault()
                val formattedDate = dateFormat.format(marker.overpassTimeUtc)
                val snippet = "${marker.satellite} $formattedDate"

                val position = LatLng(marker.latitude, marker.longitude)
                val markerOptions = MarkerOptions()
                markerOptions.position(position)
                markerOptions.title(snippet)
                markerOptions.zIndex(ORBITAL_TRACK_Z_INDEX)

                // Positions within the last minute get the satellite icon, at most once every 10 markers per satellite
                val shouldBeVisible = abs(marker.overpassTimeUtc - Date().time) < 60 * 1000L
                // The last visible index is updated for every visible position, not only for large
                // ones. For example, visible Terra positions at i = 5, 6 and 7 give a large icon
                // at 5 (15 ≥ 10) and tiny icons at 6 and 7, since each is 1 away from the one
                // before.
                val shouldBeLargeImage = when (marker.satellite) {
                    OrbitalTrackHelper.TERRA_ID -> abs(i - lastIndexTerra) >= 10
                    OrbitalTrackHelper.NPP_ID -> abs(i - lastIndexNpp) >= 10
                    OrbitalTrackHelper.NOAA_ID -> abs(i - lastIndexNoaa) >= 10
                    else -> false
                }

                // The large satellite icon is used only when both conditions hold; every other
                // position, visible or not, is drawn with the tiny icon.
                val icon = if (!shouldBeVisible || !shouldBeLargeImage) {
                    R.drawable.tiny_icon
                } else {
                    R.drawable.ic_satellite_foreground
                }

                when {
                    // No branch matches when the position is not visible or the satellite id is
                    // unknown, so lastIndex values change only for visible positions of the three
                    // known satellites.
                    shouldBeVisible && marker.satellite == OrbitalTrackHelper.TERRA_ID -> lastIndexTerra = i
                    shouldBeVisible && marker.satellite == OrbitalTrackHelper.NPP_ID -> lastIndexNpp = i
                    shouldBeVisible && marker.satellite == OrbitalTrackHelper.NOAA_ID -> lastIndexNoaa = i
                }

                markerOptions.icon(BitmapDescriptorFactory.fromResource(icon))

                // Elvis binds tighter than >, so this checks that a next position exists and lies
                // farther north. When it does, the anchor moves to the icon's top center, so the
                // icon hangs south of the point.
                if (shouldBeVisible && orbitalMarkers?.size ?: 0 > i + 1 && orbitalMarkers?.get(i + 1)?.latitude ?: 0.0 > marker.latitude) {
                    markerOptions.anchor(0.5f, 0.0f)
                }

                val mapMarker = map?.addMarker(markerOptions)
                mapMarker?.tag = "T$i"
            }

            // Group positions into tracks
            val slices = mutableListOf<Track>()
            // Collects consecutive positions of one satellite until a break. Each finished slice
            // becomes a Track, which is drawn as one polyline.
            var slice = mutableListOf<OrbitalMarker>()
            orbitalMarkers?.forEachIndexed { i, marker ->
                slice.add(marker)
                if (i < orbitalMarkers!!.size - 1) {
                    val nextMarker = orbitalMarkers!![i + 1]
                    val isDifferentSatellite = marker.satellite != nextMarker.satellite
                    // A new track starts when the next position belongs to another satellite or is
                    // more than 3 minutes (180 000 ms) away. For example, times of 0, 1, 2 and 6
                    // minutes for one satellite give two tracks: 0 to 2, and 6.
                    val hasGapSinceLastPass = abs(nextMarker.overpassTimeUtc - marker.overpassTimeUtc) > 3 * 60 * 1000

                    if (isDifferentSatellite || hasGapSinceLastPass) {
                        // Start a new slice.
                        slices.add(Track(slice.toList()))
                        slice = mutableListOf()
                    }
                } else {
                    // The last position closes the final slice. A list with one position gives one
                    // track, and an empty list gives none.
                    slices.add(Track(slice))
                }
            }

            // Provide satellite positions to view model
            viewModel?.satellitePositions = orbitalMarkers ?: emptyList()

            // Draw polylines
            slices.forEach { track ->
                map?.addPolyline(track.polylineOptions)
            }
        }
    }

    /**
     * Draws a lightly tinted circle of the given radius in meters around a point and returns it so
     * the caller can keep it.
     */
    private fun drawCircle(
            googleMap: GoogleMap,
            centerPosition: LatLng,
            radius: Double,
            @ColorInt color: Int
    ): Circle {
        // The stroke is a fixed half-opaque dark grey. The fill keeps the red, green and blue of
        // the given color but uses alpha 38 of 255, about 15 % opacity, so markers under the
        // circle stay visible.
        return googleMap.addCircle(CircleOptions()
                .center(centerPosition)
                .radius(radius)
                .strokeWidth(2f)
                .strokeColor(Color.argb(128, 33, 33, 33))
                .fillColor(Color.argb(38, Color.red(color), Color.green(color), Color.blue(color)))
        )
    }

    /**
     * Marker icons from defaultMarker take a hue in degrees, 0 to 360, so a color resource is
     * converted to HSV and only its hue is kept. Pure red gives 0 and pure yellow gives 60;
     * saturation and brightness are lost.
     */
    private fun getHueValue(@ColorInt integerColor: Int): Float {
        val hsv = FloatArray(3)
        Color.colorToHSV(integerColor, hsv)
        return hsv[0]
    }

    /**
     * Higher z-indices draw on top. From the bottom up: smoke, fire weather outlook and warning
     * areas, fire perimeters, hotspots, cameras, orbital tracks, then Canada, Inciweb and wildland
     * pins, Cal Fire pins, and crowdsourced reports on top.
     */
    private const val CAL_FIRE_REPORT_Z_INDEX = 14F
    private const val CANADA_INCIDENT_Z_INDEX = 12F
    private const val CROWDSOURCED_REPORT_Z_INDEX = 16F
    private const val FIRE_CAMERA_Z_INDEX = 8F
    private const val FIRE_PERIMETER_Z_INDEX = 4F
    private const val FIRE_WEATHER_Z_INDEX = 2F
    private const val FIRE_WEATHER_OUTLOOK_Z_INDEX_CRITICAL = 2F
    private const val FIRE_WEATHER_OUTLOOK_Z_INDEX_DRY_THUNDERSTORMS = 2F
    private const val FIRE_WEATHER_OUTLOOK_Z_INDEX_ELEVATED = 1F
    private const val FIRE_WEATHER_OUTLOOK_Z_INDEX_EXTREME = 3F
    private const val HOTSPOT_Z_INDEX = 6F
    private const val INCIWEB_Z_INDEX = 12F
    private const val ORBITAL_TRACK_Z_INDEX = 10F
    private const val SMOKE_Z_INDEX = 0F
    private const val WILDLAND_Z_INDEX = 12F
}
