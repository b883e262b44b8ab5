// Stand-in for the Places SDK for Android (com.google.android.libraries.places:places), which no
// registry serves here: a place holding only what it was built with (its position and address),
// built as with the real API: Place.builder().setLatLng(..).setAddress(..).build().
// Field names what a picker is asked to return (widget.Autocomplete).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    /**
     * Only two fields exist here; the real Place.Field lists many more, such as ID and NAME.
     */
    public enum Field { ADDRESS, LAT_LNG }

    private final LatLng mLatLng;
    private final String mAddress;

    private Place(LatLng latLng, String address) {
        mLatLng = latLng;
        mAddress = address;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getAddress() {
        return mAddress;
    }

    public static class Builder {
        private LatLng mLatLng;
        private String mAddress;

        private Builder() {
        }

        public Builder setLatLng(LatLng latLng) {
            mLatLng = latLng;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Place build() {
            return new Place(mLatLng, mAddress);
        }
    }
}
