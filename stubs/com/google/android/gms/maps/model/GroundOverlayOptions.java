// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    /**
     * Setters ignore their arguments, unlike the real GroundOverlayOptions, which keeps each
     * value.
     */
    public GroundOverlayOptions bearing(float bearing) {
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
