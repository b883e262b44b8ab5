package com.pellafen.fireguard

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker

/**
 * Holds map data and overlays so they outlive the activity. The marker and circle lists are
 * replaced, not mutated, by callers.
 */
class EditActivityViewModel(private val context: Context) : ViewModel()
{
    var hotspotList: List<Hotspot> = ArrayList()
    var hotspotMarkers: List<Marker> = ArrayList()
    /**
     * A set keeps each circle once; the linked set keeps insertion order.
     */
    var hotspotCircles: Set<Circle> = LinkedHashSet()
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
