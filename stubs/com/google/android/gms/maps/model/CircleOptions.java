// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    /**
     * Every setter ignores its argument, unlike the real CircleOptions, which keeps each value for
     * its getter.
     */
    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
