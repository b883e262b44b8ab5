// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/** What the view shows: the smallest bounds that hold it. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Only the bounds are kept; the real VisibleRegion also holds the four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
