// Stand-in for place autocomplete (a Google server), written from the app's calls; it hands the search to Android's Geocoder.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A found place; the app reads only its position. */
public final class Place {
    public enum Field {NAME, ADDRESS, LAT_LNG}

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
