// Stand-in for the Places SDK for Android (com.google.android.libraries.places:places), which no
// registry serves here: a place holding only what it was built with (its position, address and
// name), built as with the real API: Place.builder().setLatLng(..).setAddress(..).setName(..).build().
// Field names what a picker is asked to return (widget.Autocomplete).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public enum Field { ADDRESS, LAT_LNG }

    private final LatLng mLatLng;
    private final String mAddress;
    private final String mName;

    private Place(LatLng latLng, String address, String name) {
        mLatLng = latLng;
        mAddress = address;
        mName = name;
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

    public String getName() {
        return mName;
    }

    public static class Builder {
        private LatLng mLatLng;
        private String mAddress;
        private String mName;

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

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Place build() {
            return new Place(mLatLng, mAddress, mName);
        }
    }
}
