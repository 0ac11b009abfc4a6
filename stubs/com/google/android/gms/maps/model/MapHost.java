// Stand-in for the Google Maps SDK (which renders only inside Google Play services), written from the app's calls.
package com.google.android.gms.maps.model;

/** The map that holds markers and polylines: it redraws after a change and drops removed objects. */
public interface MapHost {
    void invalidate();

    void remove(Object mapObject);
}
