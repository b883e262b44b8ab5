// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon on a map: it keeps its options' values. */
public final class Polygon extends DrawnObject<Polygon, PolygonOptions> {
    private boolean clickable;

    /** Made by GoogleMap.addPolygon; map is the list of the map's polygons. */
    public Polygon(PolygonOptions options, List<Polygon> map) {
        super(options, map);
        clickable = options.isClickable();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
