package com.pellafen.fireguard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions

/**
 * RecyclerView adapter that shows each monitored area as a card with a lite map
 * of its polygon and the hotspots found inside it.
 */

class MonitoredAreasAdapter(private val context: Context,
                            private var areasOfInterest: List<AreaOfInterest>,
                            private val result: ResultChecker.Result,
                            private val clickListener: CardClickListener) :
        RecyclerView.Adapter<MonitoredAreasAdapter.ViewHolder>() {

  /** Receives clicks on a card, with the card's position in the list. */
  interface CardClickListener {
    fun onCardClick(position: Int)
  }

  inner class ViewHolder(private val cardView: CardView) :
          RecyclerView.ViewHolder(cardView), OnMapReadyCallback {
    private val mapView : MapView = cardView.findViewById(R.id.lite_listrow_map)
    private var map : GoogleMap? = null
    private lateinit var sector : List<LatLng>
    private var hits : List<Hotspot>? = null

    init {
      // The view holder drives the MapView life cycle itself, and no saved state is restored into
      // it.
      mapView.onCreate(null)
      mapView.getMapAsync(this)
      mapView.isClickable = false
    }

    override fun onMapReady(googleMap: GoogleMap) {
      // The map arrives asynchronously, possibly after bindView has already run, so drawing is
      // done again here.
      MapsInitializer.initialize(cardView.context.applicationContext)
      map = googleMap
      googleMap.uiSettings.isMapToolbarEnabled = false
      UiModeHelper.setMapStyle(context, googleMap)

      // Now that the map is available, set its location.
      setMapLocation()
    }

    /**
     * Throws if the list is empty, since each min or max lookup is forced non-null.
     */
    private fun extremeBounds(points: List<LatLng>): LatLngBounds{
      return LatLngBounds.builder()
              .include(points.minByOrNull { it.latitude }!!)
              .include(points.maxByOrNull { it.latitude }!!)
              .include(points.minByOrNull { it.longitude }!!)
              .include(points.maxByOrNull { it.longitude }!!)
              .build()
    }

    private fun setMapLocation() {
      // Until onMapReady has run, bindView cannot draw; onMapReady later calls this method with
      // the stored sector.
      if (map == null) {
        return
      }
      map!!.mapType = GoogleMap.MAP_TYPE_NORMAL

      // Draw the optional map information
      InfoDrawingHelper.drawSmokePerimeters(map!!, context)
      InfoDrawingHelper.drawDryThunderstormAreas(map!!, context)
      InfoDrawingHelper.drawFireWeatherOutlookAreas(map!!, context)
      InfoDrawingHelper.drawFireConditionWarningAreas(map!!, context)
      InfoDrawingHelper.drawInciwebPins(map!!, context)
      InfoDrawingHelper.drawWildland(map!!, context)
      InfoDrawingHelper.drawCanadaActiveFirePins(map!!, context)
      InfoDrawingHelper.drawCalFirePins(map!!, context)
      InfoDrawingHelper.drawCrowdsourcedInfo(map!!, context)
      InfoDrawingHelper.drawFirePerimeters(map!!, context)

      // Fit the camera to the polygon's bounds
      val padding = 20 // Padding around the bounds, in pixels
      // sector must already be set by bindView, or reading the lateinit property throws.
      val sectorBounds = extremeBounds(sector)
      val cameraUpdate = CameraUpdateFactory.newLatLngBounds(sectorBounds, padding)
      map!!.moveCamera(cameraUpdate)

      // Sector: outline of the whole active area
      map!!.addPolygon(PolygonOptions().addAll(sector).geodesic(true))

      // Draw the hotspot markers in reverse order, only for the enabled hotspot sources
      hits?.take(EditActivity.maxNumHotspotsToShow)?.asReversed()?.filter{ hotspot: Hotspot ->
        hotspot.isSuomiNpp() || hotspot.isOther() || (hotspot.isModis() && Preferences.shouldShowModisHotspots(context)) ||
                (hotspot.isNoaa() && Preferences.shouldShowNoaaHotspots(context)) ||
                (hotspot.isGoes() && Preferences.shouldShowGoesHotspots(context))
      }?.forEach {
        val markerOptions = MarkerOptions()
                .position(LatLng(it.latitude, it.longitude))
        markerOptions.icon(EditActivity.getStyledMarker(it, context))
        map!!.addMarker(markerOptions)
      }
    }

    fun bindView(position: Int) {
      val context = cardView.context
      val areaOfInterest = areasOfInterest[position]

      // Reset the view items so that they can be drawn with the correct data
      cardView.findViewById<TextView>(R.id.areaOfInterestName).text = areaOfInterest.name
      // The secondary text starts hidden on every bind so a recycled card does not keep the count
      // from an earlier area.
      cardView.findViewById<TextView>(R.id.areaOfInterestSecondaryText).visibility = View.GONE

      // Set the hits (if relevant) and display them in the secondary text
      if (result.status == ResultChecker.Status.SUCCESS_HITS_SINGLE_HIT ||
              result.status == ResultChecker.Status.SUCCESS_HITS_MULTIPLE_HITS) {
        // hits is replaced only for a success status with hotspots, so for any other status it
        // keeps the value left by an earlier binding of this holder.
        hits = result.hotspots!!.filter {it.areaOfInterestId == areaOfInterest.id}.toList()
        if (hits!!.isNotEmpty()) {
          // Set the text in the secondary text to indicate how many hits were found

          cardView.findViewById<TextView>(R.id.areaOfInterestSecondaryText).visibility = View.VISIBLE

          // Show the text in the warning color
          cardView.findViewById<TextView>(R.id.areaOfInterestSecondaryText)
              .setTextColor(ContextCompat.getColor(context, R.color.cardWarningText))
          cardView.findViewById<TextView>(R.id.areaOfInterestSecondaryText).text =
              context.resources.getQuantityString(
                  R.plurals.count_of_hotspots,
                  hits!!.size,
                  hits!!.size
              )
        }
      }

      // If the user clicks on the area of the view (not the map)
      cardView.setOnClickListener{ clickListener.onCardClick(position)}

      // sector must be set before setMapLocation, which builds its bounds from these points.
      sector = areaOfInterest.polygonPoints.map { it.asLatLng() }

      /* Draw now if the map is already ready; otherwise onMapReady draws it. */
      setMapLocation()

      // Determine, on a per item basis, if the bottom margin should be a large margin value
      val marginLeft = context.resources.getDimension(R.dimen.cardview_layout_margin_left).toInt()
      val marginTop = context.resources.getDimension(R.dimen.cardview_layout_margin_top).toInt()
      val marginRight = context.resources.getDimension(R.dimen.cardview_layout_margin_right).toInt()

      val bottomMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_bottom).toInt()
      val bottomPlusButtonMargin =
              context.resources.getDimension(R.dimen.cardview_layout_margin_bottom_large).toInt()

      val layoutParams = cardView.layoutParams as ViewGroup.MarginLayoutParams

      // The last card in the list gets the large bottom margin
      if (position == MonitoredAreas.getIndexOfLastElement(context) - 2) {
        // Margin Left, Top, Right, Bottom
        layoutParams.setMargins(marginLeft, marginTop, marginRight, bottomPlusButtonMargin)
      } else {
        layoutParams.setMargins(marginLeft, marginTop, marginRight, bottomMargin)
      }
    }

    fun clearView() {
      if (map == null) return
      // Clearing the map and setting no map type frees the drawn content when the card is
      // recycled; the next bind draws it again.
      map!!.clear()
      map!!.mapType = GoogleMap.MAP_TYPE_NONE
    }

  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val cardView = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_monitored_area,
        parent,
        false) as CardView

    return ViewHolder(cardView)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindView(position)
  }

  override fun getItemCount(): Int = areasOfInterest.size

  fun getIdForPosition(position: Int): Int {
    // Positions follow the list given to the constructor, so the ID comes from that list and not
    // from the position number.
    return areasOfInterest[position].id
  }
}
