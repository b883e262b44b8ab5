// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
