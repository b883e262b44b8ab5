// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/** A ground overlay: android-maps-utils' KmlParser and KmlContainer name the type; none is drawn here. */
public final class GroundOverlay {
}
