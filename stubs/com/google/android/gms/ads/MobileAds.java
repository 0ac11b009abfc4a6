// Stand-in for the banner ad service (not rebuilt), written from the app's calls; it shows a placeholder box.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
