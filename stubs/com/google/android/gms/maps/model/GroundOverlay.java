// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A ground overlay on a map: it takes its options' visibility and leaves the map's list on remove(). */
public final class GroundOverlay extends DrawnObject<GroundOverlay, GroundOverlayOptions> {
    /** Made by GoogleMap.addGroundOverlay; map is the list of the map's ground overlays. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        super(options, map);
        setVisible(options.isVisible());
    }
}
