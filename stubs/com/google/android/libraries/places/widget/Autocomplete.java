// Stand-in for the Places SDK for Android (com.google.android.libraries.places:places), which no
// registry serves here: the intent opens the plain picker AutocompleteActivity, whose result intent
// holds the picked place's position and address.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_LATITUDE = "latitude";
    static final String EXTRA_LONGITUDE = "longitude";
    static final String EXTRA_ADDRESS = "address";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return Place.builder()
                .setLatLng(new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                        intent.getDoubleExtra(EXTRA_LONGITUDE, 0)))
                .setAddress(intent.getStringExtra(EXTRA_ADDRESS))
                .build();
    }

    /** The picker always returns the position and the address, whichever fields are asked. */
    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> placeFields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
