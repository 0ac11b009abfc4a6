// Stand-in for fused location (a Google Play services device service), written from the app's calls; it hands the work to Android's LocationManager.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
