// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/**
 * The real TileProvider also declares getTile(x, y, zoom); this stub declares no method.
 */
public interface TileProvider {
    /** What a provider's getTile answers where there is no tile (HeatmapTileProvider reads it). */
    Tile NO_TILE = new Tile(-1, -1, null);
}
