package com.pellafen.fireguard

import com.google.android.gms.maps.model.LatLng

internal object RegionDataHelper {
    // Confirms all points lie in contiguous US
    fun isEntirelyContainedInUsa(areasOfInterest: List<AreaOfInterest>): Boolean {
        for (area in areasOfInterest) {
            for (point in area.polygonPoints) {
                // One point outside rejects the whole list; an empty list, or areas with no
                // points, yield true.
                if (!MainActivity.contiguousUsa().contains(point.asLatLng())) {
                    return false
                }
            }
        }
        return true
    }

    // Confirms location lies in contiguous US
    fun isContainedInUsa(latitude: Double, longitude: Double) =
        MainActivity.contiguousUsa().contains(LatLng(latitude, longitude))
}
