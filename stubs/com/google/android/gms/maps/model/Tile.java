// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

/** A tile image, as HeatmapTileProvider makes one; nothing here draws tiles, so it keeps nothing. */
public final class Tile {
    /**
     * The arguments are dropped; the real Tile keeps width, height and data as fields.
     */
    public Tile(int width, int height, byte[] data) {
    }
}
