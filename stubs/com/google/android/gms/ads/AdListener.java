// Stand-in for the banner ad service (not rebuilt), written from the app's calls; it shows a placeholder box.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
