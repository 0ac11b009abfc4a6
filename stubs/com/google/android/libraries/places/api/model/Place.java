// Stand-in for place autocomplete (a Google server), written from the app's calls; it hands the search to Android's Geocoder.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** A found place: its name, address and position. */
public final class Place {
    public enum Field {NAME, ADDRESS, LAT_LNG}

    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
