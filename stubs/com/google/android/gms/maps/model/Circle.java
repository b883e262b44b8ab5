// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map. */
public final class Circle extends DrawnObject<Circle, CircleOptions> {
    /** Made by GoogleMap.addCircle; map is the list of the map's circles. */
    public Circle(CircleOptions options, List<Circle> map) {
        super(options, map);
    }
}
