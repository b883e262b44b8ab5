// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A ground overlay on a map: it starts with its options' values and leaves the map's list on remove(). */
public final class GroundOverlay {
    private final List<GroundOverlay> map;
    private final float bearing;
    private final LatLngBounds bounds;
    private boolean visible;
    private final float zIndex;
    private Object tag;

    /** Made by GoogleMap.addGroundOverlay; map is the list of the map's ground overlays. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.map = map;
        bearing = options.getBearing();
        bounds = options.getBounds();
        visible = options.isVisible();
        zIndex = options.getZIndex();
    }

    public void remove() {
        map.remove(this);
    }

    public float getBearing() {
        return bearing;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
