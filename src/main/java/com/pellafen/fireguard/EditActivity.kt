/*
 * A map screen for one monitored area. onCreate reads the area id from the intent and sets the
 * title; the map itself arrives later, in onMapReady, which configures it from Preferences, draws
 * everything and moves the camera. drawCurrentHotspotsAndLayers clears the map and redraws every
 * layer through InfoDrawingHelper, which fills the view model's lists and tags each marker or
 * polygon with a layer letter and an index into those lists. The click handlers read those tags
 * back to choose a dialog. It runs again whenever Timestamps reports that an update has ended, and
 * each MapView lifecycle call is forwarded from the activity.
 */
package com.pellafen.fireguard

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.pellafen.shared.AdmobAdsActivity

/**
 * Shows one monitored area on a map, with the hotspots found in it and every map layer. The area's
 * id comes in the extra EXTRA_AREA_ID; a new area (id -2) comes with a location and a name, and
 * the menu saves it. Without a stored area the map shows no outline and no hotspots.
 */
class EditActivity : AdmobAdsActivity(), OnMapReadyCallback,
        HotspotSecondaryActionsDialog.InfoWindowDialogListener {

    companion object {
        /**
         * The value -2 marks a new, unsaved area, which switches onMapReady, the menu and saving
         * onto the new-area path.
         */
        const val EXTRA_AREA_ID = "area_id"
        /** For a new area (EXTRA_AREA_ID -2): where the map opens, and the name it is saved with. */
        const val EXTRA_NEW_AREA_LATITUDE = "new_area_latitude"
        const val EXTRA_NEW_AREA_LONGITUDE = "new_area_longitude"
        const val EXTRA_NEW_AREA_NAME = "new_area_name"

        /**
         * The MapView's state is saved in a nested bundle under this key and read back in
         * onCreate.
         */
        private const val MAP_VIEW_STATE_KEY = "map_view_state"

        /** The zoom a new area's map opens at; the region then shown is what gets saved. */
        private const val NEW_AREA_ZOOM = 10f

        /** The newest hotspots drawn on a map, at most; the count shown counts them all. */
        val maxNumHotspotsToShow: Int = 600

        /**
         * A hotspot's marker, whose colour tells its age: a pin of that hue for the "Default"
         * marker type, else the matching fire icon.
         */
        fun getStyledMarker(hotspot: Hotspot, context: Context): BitmapDescriptor =
            if (Preferences.getHotspotMarkerType(context) ==
                    context.getString(R.string.setting_hotspot_marker_type_default))
                /**
                 * For the default type the pin is tinted with the hotspot's hue; every other type
                 * uses the hotspot's drawable.
                 */
                BitmapDescriptorFactory.defaultMarker(hotspot.getMarkerColor())
            else
                BitmapDescriptorFactory.fromResource(hotspot.getMarkerPointDrawableRes())
    }

    // Built by the default factory given below.
    private val viewModel: EditActivityViewModel by viewModels()

    /**
     * Initialized in onCreate before any lifecycle method forwards to it.
     */
    private lateinit var mapView: MapView
    /**
     * Null until onMapReady runs; every user of it checks for null first, so actions taken before
     * the map is ready do nothing.
     */
    private var map: GoogleMap? = null
    /**
     * -1 is used when the intent carries no id; -2 means a new area.
     */
    private var areaId: Int = -1
    /** The hotspot whose info window was tapped, for the secondary action chosen next. */
    private var selectedHotspot: Hotspot? = null

    override val anchoredAdaptiveBannerAdViewResourceId: Int
        get() = R.id.adContainer

    /**
     * Lets viewModels() build a view model that needs a Context, through its Context constructor.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        ContextViewModelFactory(applicationContext)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        // The title is the address passed in for a new area and the stored name for an existing
        // one; when that is null the default title stays.
        areaId = intent.getIntExtra(EXTRA_AREA_ID, -1)
        (if (areaId == -2) intent.getStringExtra(EXTRA_NEW_AREA_NAME)
        else MonitoredAreas.getName(this, areaId))?.let { title = it }

        mapView = findViewById(R.id.map)
        // Restores the map's own saved state, which was stored apart from the activity's (see
        // onSaveInstanceState).
        mapView.onCreate(savedInstanceState?.getBundle(MAP_VIEW_STATE_KEY))
        // onMapReady is called back later; until then map stays null.
        mapView.getMapAsync(this)

        // Redraw when a data update ends, so new results show without leaving the screen.
        Timestamps.isUpdateInProgress.observe(this, ::onUpdateInProgressChanged)
    }

    /**
     * Traffic, map type and style come from Preferences, so they match the user's last choice;
     * setMapType stores that choice.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.mapType = Preferences.getMapType(this)
        googleMap.isTrafficEnabled = Preferences.shouldShowTraffic(this)
        UiModeHelper.setMapStyle(this, googleMap)
        googleMap.setInfoWindowAdapter(hotspotInfoWindowAdapter)
        googleMap.setOnMarkerClickListener { onMarkerClick(it) }
        googleMap.setOnInfoWindowClickListener { onInfoWindowClick(it) }
        googleMap.setOnPolygonClickListener { onPolygonClick(it) }
        // Drawn before the camera moves, because the hotspots and layers do not depend on where
        // the camera is.
        drawCurrentHotspotsAndLayers()

        if (areaId == -2) {
            // If the extras are missing, the location defaults to 0.0, 0.0.
            val location = LatLng(intent.getDoubleExtra(EXTRA_NEW_AREA_LATITUDE, 0.0),
                intent.getDoubleExtra(EXTRA_NEW_AREA_LONGITUDE, 0.0))
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, NEW_AREA_ZOOM))
            return
        }
        // When no stored area has this id, the camera is left where it is.
        val points = MonitoredAreas.get(this, areaId)?.polygonPoints ?: return
        if (points.isEmpty()) return
        // The bounds enclose every vertex of the polygon, for example a square's four corners.
        val bounds = LatLngBounds.builder()
        points.forEach { bounds.include(it.asLatLng()) }
        // Posted, so the camera moves once the map has its size.
        mapView.post { googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)) }
    }

    /**
     * Only the change to false triggers a redraw, that is, the end of an update.
     */
    private fun onUpdateInProgressChanged(isInProgress: Boolean) {
        if (!isInProgress) {
            drawCurrentHotspotsAndLayers()
        }
    }

    /** Clears the map, then draws every layer, the area's hotspots and its outline. */
    private fun drawCurrentHotspotsAndLayers() {
        // Returns while the map is not ready; onMapReady calls this again once it is.
        val map = map ?: return
        // Clearing the map removes every shape, so the view model's circle and marker lists are
        // emptied as well, leaving them no stale entries.
        map.clear()
        viewModel.hotspotCircles.clear()
        viewModel.hotspotMarkers.clear()

        InfoDrawingHelper.drawSatelliteOrbitalTracks(map, this, viewModel)
        // setSecondaryText is called back with the area's hotspot count, so the count text is
        // refreshed on every redraw.
        InfoDrawingHelper.drawHotspots(map, areaId, this, ::setSecondaryText, viewModel)
        InfoDrawingHelper.drawCrowdsourcedInfo(map, this, viewModel)
        InfoDrawingHelper.drawFirePerimeters(map, this, viewModel)
        InfoDrawingHelper.drawSmokePerimeters(map, this, viewModel)
        InfoDrawingHelper.drawInciwebPins(map, this, viewModel)
        InfoDrawingHelper.drawWildland(map, this, viewModel)
        InfoDrawingHelper.drawCanadaActiveFirePins(map, this, viewModel)
        InfoDrawingHelper.drawCalFirePins(map, this, viewModel)
        InfoDrawingHelper.drawFireConditionWarningAreas(map, this, viewModel)
        InfoDrawingHelper.drawFireWeatherOutlookAreas(map, this, viewModel)
        InfoDrawingHelper.drawDryThunderstormAreas(map, this, viewModel)
        InfoDrawingHelper.drawCameras(map, this, viewModel)

        // The outline is drawn last. With no stored area, or one with no points, no outline is
        // drawn.
        val points = MonitoredAreas.get(this, areaId)?.polygonPoints
        if (!points.isNullOrEmpty()) {
            // Because the polygon is geodesic, its edges follow great circles and not straight
            // lines on the screen.
            map.addPolygon(PolygonOptions().addAll(points.map { it.asLatLng() }).geodesic(true))
        }
    }

    /**
     * A marker's tag is its layer's letter and its index in the view model's list for that layer.
     * No location of the user is known here, so the dialogs get no distance.
     */
    private fun onMarkerClick(marker: Marker): Boolean {
        // Untagged markers return false, so the map handles them in its default way.
        val tag = marker.tag as? String ?: return false
        // For example, the tag "N3" selects layer 'N' and index 3, that is
        // viewModel.inciwebIncidents[3]; the index is valid only while the lists match the last
        // draw.
        val index = tag.substring(1).toInt()
        // Each branch produces a dialog, and the shared show call below displays it, with the tag
        // as the fragment tag.
        when (tag[0]) {
            'Z' -> CrowdsourcedInfoDialogFragment.newInstance(viewModel.crowdsourcedInfo[index], "")
            'N' -> InciwebIncidentDetailDialog.newInstance(viewModel.inciwebIncidents[index])
            'L' -> WildlandDialogFragment.newInstance(viewModel.wildland[index], "")
            'C' -> CalFireIncidentDetailDialog.newInstance(viewModel.calFireIncidents[index])
            'K' -> CameraDialogFragment.newInstance(viewModel.cameras[index])
            // Hotspots (H) and satellite positions (T) show their info window; Canada's fires (A)
            // have no dialog.
            else -> return false
        }.show(supportFragmentManager, tag)
        // Returning true consumes the click, so the map neither centers the marker nor opens its
        // info window.
        return true
    }

    /** Polygons are tagged like markers. */
    private fun onPolygonClick(polygon: Polygon) {
        // Untagged polygons, such as the area's own outline, are ignored.
        val tag = polygon.tag as? String ?: return
        val index = tag.substring(1).toInt()
        when (tag[0]) {
            'F' -> FireDetailDialog.newInstance(viewModel.fires[index])
            'S' -> SmokeDetailDialog.newInstance(viewModel.smokes[index])
            'W' -> WarningAreaDetailDialog.newInstance(viewModel.conditionWarningAreas[index])
            'Y' -> FireWeatherOutlookAreaDetailDialog.newInstance(viewModel.fireWeatherOutlookAreas[index])
            'D' -> DryThunderstormAreaDetailDialog.newInstance(viewModel.dryThunderstormAreas[index])
            else -> return
        }.show(supportFragmentManager, tag)
    }

    /** A hotspot's info window lists its details; other markers get the default one, with their title. */
    private val hotspotInfoWindowAdapter = object : GoogleMap.InfoWindowAdapter {
        // Returning null keeps the map's default frame, so only the contents are supplied below.
        override fun getInfoWindow(marker: Marker): View? = null

        // Returning null for a non-hotspot marker makes the map show its default contents, the
        // marker's title.
        override fun getInfoContents(marker: Marker): View? {
            val tag = marker.tag as? String ?: return null
            if (tag[0] != 'H') return null
            // The index in the tag points into hotspotList, the list the hotspot markers were
            // drawn from.
            val hotspot = viewModel.hotspotList[tag.substring(1).toInt()]
            val context = this@EditActivity
            return TextView(context).apply {
                // Empty parts are dropped, so a hotspot with no FRP text, for example, gets no
                // blank line for it.
                text = listOf(
                    hotspot.getLocalOverpassDatetime(),
                    hotspot.getSatelliteText(context),
                    hotspot.getSensorText(context),
                    hotspot.getConfidenceText(context),
                    hotspot.getDayNightText(context),
                    hotspot.getMethodOfDetectionText(context),
                    hotspot.getFrpText(context)
                ).filter { it.isNotBlank() }.joinToString("\n")
            }
        }
    }

    /** A tap on a hotspot's info window offers the ways to look at its place. */
    private fun onInfoWindowClick(marker: Marker) {
        // Only hotspot markers ('H') offer secondary actions.
        val tag = marker.tag as? String ?: return
        if (tag[0] != 'H') return
        val hotspot = viewModel.hotspotList[tag.substring(1).toInt()]
        // Kept so that the listener callbacks below know which hotspot's coordinates to use.
        selectedHotspot = hotspot
        val dialog = HotspotSecondaryActionsDialog.newInstance(
            RegionDataHelper.isContainedInUsa(hotspot.latitude, hotspot.longitude))
        // This activity receives the choice through InfoWindowDialogListener.
        dialog.listener = this
        dialog.show(supportFragmentManager, tag)
    }

    /**
     * Each action does nothing if no hotspot has been selected.
     */
    override fun onViewCoordinatesChosen() {
        selectedHotspot?.let { SecondaryActionsHelper.onCoordinatesChosen(this, it.latitude, it.longitude) }
    }

    override fun onFlightRadarChosen() {
        selectedHotspot?.let { SecondaryActionsHelper.onFlightRadarChosen(this, it.latitude, it.longitude) }
    }

    override fun onWeatherForecastChosen() {
        selectedHotspot?.let { SecondaryActionsHelper.onWeatherForecastChosen(this, it.latitude, it.longitude) }
    }

    override fun onWindChosen() {
        selectedHotspot?.let { SecondaryActionsHelper.onWindChosen(this, it.latitude, it.longitude) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit, menu)
        // A new area can be saved; a stored one deleted.
        menu.findItem(R.id.action_save).isVisible = areaId == -2
        menu.findItem(R.id.action_delete).isVisible = areaId != -2
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Does nothing before the map is ready, since there is nothing to capture yet.
            R.id.action_share -> map?.let { ShareHelper.shareScreenshot(this, it) }
            R.id.action_legend -> MapLegendDialogFragment.newInstance().show(supportFragmentManager, "legend")
            R.id.action_map_type_normal -> setMapType(GoogleMap.MAP_TYPE_NORMAL)
            R.id.action_map_type_satellite -> setMapType(GoogleMap.MAP_TYPE_SATELLITE)
            R.id.action_map_type_terrain -> setMapType(GoogleMap.MAP_TYPE_TERRAIN)
            R.id.action_map_type_hybrid -> setMapType(GoogleMap.MAP_TYPE_HYBRID)
            R.id.action_save -> saveNewArea()
            R.id.action_delete -> {
                // The screen closes after deleting, since the area it shows no longer exists.
                MonitoredAreas.delete(this, areaId)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Applies the type now and stores it, so onMapReady uses it the next time a map opens.
     */
    private fun setMapType(mapType: Int) {
        map?.mapType = mapType
        Preferences.setMapType(this, mapType)
    }

    /**
     * Stores the new area, with the region the map shows as its polygon and the name it came
     * with, then fetches the data for it.
     */
    private fun saveNewArea() {
        // Uses the visible map region as the area; when the map is not ready, nothing is saved.
        val bounds = (map ?: return).projection.visibleRegion.latLngBounds
        val north = bounds.northeast.latitude
        val east = bounds.northeast.longitude
        val south = bounds.southwest.latitude
        val west = bounds.southwest.longitude
        // The corners go north-west, north-east, south-east, south-west. For example, north 45,
        // south 44, west -80 and east -79 give (45,-80), (45,-79), (44,-79), (44,-80).
        val points = listOf(
            SerializableLatLng(north, west), SerializableLatLng(north, east),
            SerializableLatLng(south, east), SerializableLatLng(south, west)
        )
        // The id is left at its default of -2, so MonitoredAreas.add gives the area a slot. A
        // missing name becomes an empty string.
        MonitoredAreas.add(this, AreaOfInterest(name = intent.getStringExtra(EXTRA_NEW_AREA_NAME).orEmpty(),
            polygonPoints = points))
        // The application's context: the requests outlive this screen, which closes now.
        DataRetriever.refreshData(applicationContext)
        // The update job waits for a first area (JobCreator).
        JobCreator.scheduleAllJobs(applicationContext)
        // The screen closes; MainActivity rebuilds its list when it resumes.
        finish()
    }

    /** Shows how many hotspots the area holds; none hides the text. */
    fun setSecondaryText(count: Int) {
        // Called back from InfoDrawingHelper.drawHotspots with the number of hotspots in the area.
        val secondaryText = findViewById<TextView>(R.id.secondaryText)
        if (count == 0) {
            secondaryText.visibility = View.GONE
            return
        }
        // The count is passed twice: once to choose the plural form and once to fill the
        // placeholder.
        secondaryText.text = resources.getQuantityString(R.plurals.count_of_hotspots, count, count)
        secondaryText.visibility = View.VISIBLE
    }

    /**
     * MapView needs every activity lifecycle call forwarded to it.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // When shutting down, the map view is stopped before the activity's own teardown.
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * The map's state goes in a bundle of its own, which onCreate passes to mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapViewState = Bundle()
        mapView.onSaveInstanceState(mapViewState)
        outState.putBundle(MAP_VIEW_STATE_KEY, mapViewState)
    }
}
