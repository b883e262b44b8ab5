// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile overlay on a map: it leaves the map's list on remove(). */
public final class TileOverlay {
    private final List<TileOverlay> map;

    /** Made by GoogleMap.addTileOverlay; map is the list of the map's tile overlays. */
    public TileOverlay(List<TileOverlay> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
