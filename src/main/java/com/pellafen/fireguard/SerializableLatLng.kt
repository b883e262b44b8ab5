/*
 * Stores a map position as two plain doubles, so it can be serialized in a Bundle or as JSON and
 * turned back into a map LatLng.
 */
package com.pellafen.fireguard

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A LatLng that can go into a Bundle and through Gson.
 */
data class SerializableLatLng(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double
) : Serializable {
    /**
     * A new LatLng is made on each call.
     */
    fun asLatLng(): LatLng = LatLng(latitude, longitude)
}
