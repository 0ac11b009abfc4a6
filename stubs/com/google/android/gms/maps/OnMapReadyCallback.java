// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
