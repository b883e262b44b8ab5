// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The view's place on the world at the time it was asked for: Web Mercator with 256-pixel tiles,
 * so the world is 256 * 2^zoom pixels wide.
 */
public final class Projection {
    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final VisibleRegion visibleRegion;

    /**
     * Only the visible region is kept; the library's toScreenLocation and fromScreenLocation are
     * absent, and bearing and tilt are ignored.
     */
    Projection(CameraPosition camera, int width, int height) {
        double scale = TILE_SIZE * Math.pow(2.0, camera.zoom);
        double cx = x(camera.target.longitude);
        double cy = y(camera.target.latitude);
        double halfWidth = width / 2.0 / scale;
        double halfHeight = height / 2.0 / scale;
        double south = latitude(Math.min(1.0, cy + halfHeight));
        double north = latitude(Math.max(0.0, cy - halfHeight));
        // A view wider than the world shows every longitude.
        double west = halfWidth >= 0.5 ? -180.0 : longitude(cx - halfWidth);
        double east = halfWidth >= 0.5 ? Math.nextDown(180.0) : longitude(cx + halfWidth);
        visibleRegion = new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** Longitude to x in [0, 1], west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to y in [0, 1], north to south. */
    static double y(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
