// Stand-in for the Places SDK for Android (com.google.android.libraries.places:places), which no
// registry serves here: its place picker as one text field; the name typed is looked up with
// android.location.Geocoder, and the first address found is returned with its position.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> lookUp(view.getText().toString()));
        setContentView(query);
    }

    /**
     * Returning false when nothing is found leaves the field open, so this picker never finishes
     * with an error result, unlike the real one, which can return RESULT_ERROR.
     */
    private boolean lookUp(String name) {
        List<Address> found;
        try {
            found = new Geocoder(this).getFromLocationName(name, 1);
        } catch (IOException e) {
            return false;
        }
        if (found == null || found.isEmpty()) {
            return false;
        }
        Address address = found.get(0);
        setResult(RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude())
                .putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude())
                .putExtra(Autocomplete.EXTRA_ADDRESS, address.getAddressLine(0)));
        finish();
        return true;
    }
}
