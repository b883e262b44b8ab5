// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /**
     * The length is ignored; the real Gap keeps it in its length field.
     */
    public Gap(float length) {
    }
}
