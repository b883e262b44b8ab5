// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/** One item of a stroke pattern: a Dash or a Gap of a length in pixels. */
public class PatternItem {
    /**
     * Unlike the real PatternItem, this keeps no type or length.
     */
    PatternItem() {
    }
}
