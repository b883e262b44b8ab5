// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on a map: it keeps its options' values. */
public final class Polyline extends DrawnObject<Polyline, PolylineOptions> {
    /** Made by GoogleMap.addPolyline; map is the list of the map's polylines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        super(options, map);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }
}
