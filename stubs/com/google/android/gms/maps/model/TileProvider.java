// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned by getTile when there is no tile at that place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
