// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Objects;

/** Keeps what it was made from: a default marker (with its hue, or none), a resource id or a bitmap. */
public final class BitmapDescriptor {
    private final Float hue;
    private final Integer resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(Float hue, Integer resourceId, Bitmap bitmap) {
        this.hue = hue;
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The hue given to defaultMarker(float), or null. */
    public Float getHue() {
        return hue;
    }

    /** The id given to fromResource(int), or null. */
    public Integer getResourceId() {
        return resourceId;
    }

    /** The bitmap given to fromBitmap(Bitmap), or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) return false;
        BitmapDescriptor other = (BitmapDescriptor) o;
        return Objects.equals(hue, other.hue) && Objects.equals(resourceId, other.resourceId)
                && bitmap == other.bitmap;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hue, resourceId, System.identityHashCode(bitmap));
    }

    @Override
    public String toString() {
        return hue != null ? "defaultMarker(" + hue + ")"
                : resourceId != null ? "fromResource(" + resourceId + ")"
                : bitmap != null ? "fromBitmap(" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")"
                : "defaultMarker()";
    }
}
