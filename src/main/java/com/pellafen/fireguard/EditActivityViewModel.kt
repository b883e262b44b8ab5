package com.pellafen.fireguard

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker

/**
 * Holds map data and overlays so they outlive the activity. The hotspot, marker and circle
 * collections are cleared and refilled in place by callers; the other lists are replaced.
 */
class EditActivityViewModel(private val context: Context) : ViewModel()
{
    var hotspotList: MutableList<Hotspot> = ArrayList()
    var hotspotMarkers: MutableList<Marker> = ArrayList()
    /**
     * A set keeps each circle once; the linked set keeps insertion order.
     */
    var hotspotCircles: MutableSet<Circle> = LinkedHashSet()
    var crowdsourcedInfo: List<CrowdsourcedInfoRequest.CrowdsourcedIncident> = emptyList()
    var fires: List<FireInfoRequest.Fire> = emptyList()
    var inciwebIncidents: List<InciwebInfoRequest.Incident> = emptyList()
    var wildland: List<WildlandRequest.WildlandIncident> = emptyList()
    var canadaActiveFires: List<CanadaActiveFiresRequest.CanadaActiveFire> = emptyList()
    var calFireIncidents: List<CalFireInfoRequest.CalFireIncident> = emptyList()
    var conditionWarningAreas: List<FireWeatherAreasRequest.FireConditionsArea> = emptyList()
    var fireWeatherOutlookAreas: List<FireWeatherOutlookRequest.FireWeatherOutlookArea> = emptyList()
    var dryThunderstormAreas: List<DryThunderstormRequest.DryThunderstormArea> = emptyList()
    var smokes: List<SmokeInfoRequest.Smoke> = emptyList()
    var cameras: List<FireCameraRequest.Camera> = emptyList()
    var satellitePositions: List<OrbitalMarker> = emptyList()
}
