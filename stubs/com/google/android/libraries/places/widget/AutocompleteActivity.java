/*
 * Stand-in for the Google Places SDK's search screen. The Places service cannot be used here, so
 * the typed name is looked up with the platform Geocoder: the first address found is returned as
 * the place, RESULT_ERROR with a Status when none is found; Back returns RESULT_CANCELED.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
    private EditText query;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        geocoder = new Geocoder(this);
        query = new EditText(this);
        query.setHint("Search");
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(view -> search());
        layout.addView(query);
        layout.addView(search);
        setContentView(layout);
    }

    private void search() {
        final String text = query.getText().toString().trim();
        geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                runOnUiThread(() -> finishWith(text, addresses));
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> finishWith(text, null));
            }
        });
    }

    private void finishWith(String text, List<Address> addresses) {
        Intent result = new Intent();
        if (addresses != null && !addresses.isEmpty() && addresses.get(0).hasLatitude()) {
            Address address = addresses.get(0);
            result.putExtra(Autocomplete.EXTRA_NAME, text);
            result.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
            result.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(Autocomplete.EXTRA_STATUS, "No place found for \"" + text + "\"");
            setResult(RESULT_ERROR, result);
        }
        finish();
    }
}
