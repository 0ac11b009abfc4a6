// Stand-in for the banner ad service (not rebuilt), written from the app's calls; it shows a placeholder box.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    final Location location;

    AdRequest(Location location) {
        this.location = location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
