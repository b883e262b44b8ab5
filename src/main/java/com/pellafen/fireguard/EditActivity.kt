package com.pellafen.fireguard

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import com.pellafen.shared.AdmobAdsActivity

/**
 * Shows one monitored area on a map, with the hotspots found in it. The area's id comes in the
 * extra EXTRA_AREA_ID; without a stored area the map shows no outline and no hotspots.
 */
class EditActivity : AdmobAdsActivity(), OnMapReadyCallback {

    companion object {
        const val EXTRA_AREA_ID = "area_id"

        private const val MAP_VIEW_STATE_KEY = "map_view_state"

        /** The newest hotspots drawn on a map, at most; the count shown counts them all. */
        val maxNumHotspotsToShow: Int = 600

        /** A hotspot's marker: a dot whose colour tells its age (see Hotspot.getMarkerPointDrawableRes). */
        fun getStyledMarker(hotspot: Hotspot, context: Context): BitmapDescriptor =
            BitmapDescriptorFactory.fromResource(hotspot.getMarkerPointDrawableRes())
    }

    // What viewModels() expands to; its default factory is the one given below.
    private val viewModel: EditActivityViewModel by ViewModelLazy(
        EditActivityViewModel::class,
        EditActivitySpecialInlinedViewModelsDefaultClosure2(this),
        EditActivitySpecialInlinedViewModelsDefaultClosure(this),
        EditActivitySpecialInlinedViewModelsDefaultClosure3(null, this)
    )

    private lateinit var mapView: MapView
    private var map: GoogleMap? = null
    private var areaId: Int = -1

    override val anchoredAdaptiveBannerAdViewResourceId: Int
        get() = R.id.adContainer

    /**
     * The view models take a Context, which the default factory cannot give; they get the
     * application context, since they outlive the activity.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.getConstructor(Context::class.java).newInstance(applicationContext)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        areaId = intent.getIntExtra(EXTRA_AREA_ID, -1)
        MonitoredAreas.getName(this, areaId)?.let { title = it }

        mapView = findViewById(R.id.map)
        mapView.onCreate(savedInstanceState?.getBundle(MAP_VIEW_STATE_KEY))
        mapView.getMapAsync(this)

        // Redraw when a data update ends, so new results show without leaving the screen.
        Timestamps.isUpdateInProgress.observe(
            this, EditActivitySamAndroidxLifecycleObserverClosure0(::onUpdateInProgressChanged)
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        UiModeHelper.setMapStyle(this, googleMap)
        drawCurrentHotspotsAndLayers()

        val points = MonitoredAreas.get(this, areaId)?.polygonPoints ?: return
        if (points.isEmpty()) return
        val bounds = LatLngBounds.builder()
        points.forEach { bounds.include(it.asLatLng()) }
        // Posted, so the camera moves once the map has its size.
        mapView.post { googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)) }
    }

    private fun onUpdateInProgressChanged(isInProgress: Boolean) {
        if (!isInProgress) {
            drawCurrentHotspotsAndLayers()
        }
    }

    /** Clears the map, then draws the area's outline and its hotspots. */
    private fun drawCurrentHotspotsAndLayers() {
        val map = map ?: return
        map.clear()
        viewModel.hotspotCircles.clear()

        val points = MonitoredAreas.get(this, areaId)?.polygonPoints
        if (!points.isNullOrEmpty()) {
            map.addPolygon(PolygonOptions().addAll(points.map { it.asLatLng() }).geodesic(true))
        }
        InfoDrawingHelper.drawHotspots(
            map, areaId, this, EditActivityDrawCurrentHotspotsAndLayersClosure3(this), viewModel
        )
    }

    /** Shows how many hotspots the area holds; none hides the text. */
    fun setSecondaryText(count: Int) {
        val secondaryText = findViewById<TextView>(R.id.secondaryText)
        if (count == 0) {
            secondaryText.visibility = View.GONE
            return
        }
        secondaryText.text = resources.getQuantityString(R.plurals.count_of_hotspots, count, count)
        secondaryText.visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapViewState = Bundle()
        mapView.onSaveInstanceState(mapViewState)
        outState.putBundle(MAP_VIEW_STATE_KEY, mapViewState)
    }
}
