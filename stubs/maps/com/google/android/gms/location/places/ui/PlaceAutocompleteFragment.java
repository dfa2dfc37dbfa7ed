// Stand-in for Google Play Services, which needs a phone with Play Services: see README.
// The search box looks its text up with the platform's Geocoder and reports the first address.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private PlaceSelectionListener listener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText search = new EditText(getActivity());
        search.setHint("Search");
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(search.getText().toString());
                return true;
            }
        });
        return search;
    }

    private void search(final String text) {
        if (listener == null) {
            return;
        }
        try {
            // The lookup runs on the calling thread and keeps only the first match. The Play
            // Services fragment instead opens its own autocomplete screen and reports the place
            // the user picks from its suggestions.
            List<Address> found = new Geocoder(getActivity()).getFromLocationName(text, 1);
            if (found == null || found.isEmpty()) {
                listener.onError(new Status("No place found for " + text));
                return;
            }
            final Address address = found.get(0);
            final String name = address.getFeatureName() != null ? address.getFeatureName() : text;
            listener.onPlaceSelected(new Place() {
                public LatLng getLatLng() {
                    return new LatLng(address.getLatitude(), address.getLongitude());
                }

                public CharSequence getName() {
                    return name;
                }
            });
        } catch (Exception e) {
            listener.onError(new Status(String.valueOf(e.getMessage())));
        }
    }
}
