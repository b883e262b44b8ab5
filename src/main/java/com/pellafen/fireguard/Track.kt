/*
 * Builds polyline options that join the orbital markers' positions in list order with a 2-pixel
 * line, rebuilt each time polylineOptions is read.
 */
package com.pellafen.fireguard

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

/** Visual representation of an orbital cycle. */
internal class Track(private val orbitalMarkers: List<OrbitalMarker>) {
    val polylineOptions: PolylineOptions
        get() {
            val orbitalPath = orbitalMarkers
                .map { LatLng(it.latitude, it.longitude) }
            return PolylineOptions()
                .addAll(orbitalPath)
                .width(2f)
        }
}
