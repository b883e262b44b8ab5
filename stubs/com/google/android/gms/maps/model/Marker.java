// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map: it keeps its options' values. */
public final class Marker extends DrawnObject<Marker, MarkerOptions> {
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; map is the list of the map's markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        super(options, map);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** Not in the real API: the icon it was drawn with, for tests. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** One info window at a time: showing this one hides the others on the same map. */
    public void showInfoWindow() {
        for (Marker other : map) {
            other.infoWindowShown = false;
        }
        infoWindowShown = map.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
