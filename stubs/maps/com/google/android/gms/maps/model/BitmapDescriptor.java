// Stand-in for Google Play Services, which needs a phone with Play Services: see README.
package com.google.android.gms.maps.model;

/** A marker picture: a drawable resource of the app. */
public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
