// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile overlay on a map: it keeps its provider and leaves the map's list on remove(). */
public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileProvider tileProvider;
    private boolean visible = true;

    /** Made by GoogleMap.addTileOverlay; map is the list of the map's tile overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        tileProvider = options.getTileProvider();
    }

    public void remove() {
        map.remove(this);
    }

    /** Not in the real API: the provider it was made with, for tests. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
