// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/** Keeps what it was made from: a default marker's hue or a resource id. */
public final class BitmapDescriptor {
    /**
     * The library's BitmapDescriptor exposes neither value; these getters exist only here.
     */
    private final Float hue;
    private final Integer resourceId;

    BitmapDescriptor(Float hue, Integer resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The hue given to defaultMarker(float), or null. */
    public Float getHue() {
        return hue;
    }

    /** The id given to fromResource(int), or null. */
    public Integer getResourceId() {
        return resourceId;
    }
}
