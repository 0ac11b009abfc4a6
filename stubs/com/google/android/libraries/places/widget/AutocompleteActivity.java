// Stand-in for place autocomplete (a Google server), written from the app's calls; it hands the search to Android's Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * One text field. The search action hands the text to Geocoder: a match returns RESULT_OK with the
 * place, no match RESULT_ERROR with status 9013, a geocoder failure RESULT_ERROR with
 * NETWORK_ERROR. Back returns RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity implements TextView.OnEditorActionListener {
    public static final int RESULT_ERROR = 2;
    static final int NO_RESULT = 9013;

    EditText query;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        query = new EditText(this);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener(this);
        setContentView(query);
        query.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        final String text = v.getText().toString().trim();
        // Unlike the SDK, which fetches place predictions from a server as the user types, the
        // stub runs one Geocoder lookup on the search action and returns only the first match's
        // coordinates.
        geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                runOnUiThread(() -> {
                    if (addresses.isEmpty()) {
                        finishWithStatus(new Status(NO_RESULT, "No result"));
                        return;
                    }
                    Address address = addresses.get(0);
                    Intent data = new Intent()
                            .putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude())
                            .putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude());
                    setResult(RESULT_OK, data);
                    finish();
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> finishWithStatus(new Status(CommonStatusCodes.NETWORK_ERROR, errorMessage)));
            }
        });
        return true;
    }

    private void finishWithStatus(Status status) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
