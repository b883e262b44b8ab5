package com.pellafen.fireguard

import com.google.gson.annotations.SerializedName

/**
 * A monitored area stored by MonitoredAreas as Gson JSON. An id of -2 means the area has not been
 * stored yet; MonitoredAreas.add then gives it a free slot.
 */
data class AreaOfInterest(
    @SerializedName("id") var id: Int = -2,
    @SerializedName("name") var name: String,
    @SerializedName("polygonPoints") var polygonPoints: List<SerializableLatLng>
)
