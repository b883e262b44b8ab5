// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, width, height) -> new CameraPosition(latLng, zoom));
    }

    /**
     * Centres the bounds and takes the greatest zoom at which they fit in the view less padding
     * pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // An unlaid view counts as 1080x1920 here, so this never throws for a zero-size map, as
        // the library does before layout.
        return new CameraUpdate((from, width, height) -> {
            double innerWidth = width - 2.0 * padding;
            double innerHeight = height - 2.0 * padding;
            if (innerWidth <= 0 || innerHeight <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "View size is too small after padding is applied.");
            }
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) east += 1.0; // crosses the antimeridian
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double scale = Math.min(innerWidth / (east - west), innerHeight / (south - north));
            float zoom = (float) (Math.log(scale / Projection.TILE_SIZE) / Math.log(2.0));
            LatLng target = new LatLng(
                    Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
            return new CameraPosition(target, zoom);
        });
    }
}
