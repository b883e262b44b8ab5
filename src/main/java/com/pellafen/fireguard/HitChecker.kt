/*
 * Decides whether a coordinate lies inside an area-of-interest polygon, or within a distance
 * buffer of its edge, using the maps utility library's geodesic polygon tests.
 */
package com.pellafen.fireguard

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

object HitChecker {

    fun isLocationContainedOrNearby(
        latitude: Double,
        longitude: Double, polygonPoints: List<SerializableLatLng>, isViirs: Boolean
    ): Boolean {
        val areaOfInterestPolygon = polygonPoints.map { it.asLatLng() }
        val contained = PolyUtil.containsLocation(latitude, longitude, areaOfInterestPolygon, true)
        // Distance threshold is 375 m for VIIRS, 1000 m otherwise.
        val distanceThresholdMeters = if (isViirs) 375.0 else 1000.0
        val nearby = PolyUtil.isLocationOnEdge(
            LatLng(
                latitude,
                longitude
            ), areaOfInterestPolygon, true, distanceThresholdMeters
        )
        // Either test alone counts as a hit, so a point just outside the border but within the
        // threshold still matches.
        return contained || nearby
    }

}
