// Stand-in for Google Play Services, which needs a phone with Play Services: see README.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place found by the search box. */
public interface Place {
    LatLng getLatLng();

    CharSequence getName();
}
