/*
 * Shows a banner ad in a view handed to the UI manager, and hides it for a while after the ad is
 * closed or fails to load. The callbacks and onTick share adFreeTimer. Callbacks set it in ticks,
 * onTick counts it down and sends a new request at zero, and onAdLoaded shows the banner only once
 * it has run out. The activity's lifecycle calls are forwarded through onResume, onPause and
 * onDestroy.
 */
package com.gmail.ahn.stu.geometerfree;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdManager extends AdListener {

    private MainActivity main;
    private AdView adView;
    /**
     * Remaining hidden time in ticks, not seconds; zero or less lets a loaded banner show.
     */
    private int adFreeTimer = 0;

    public AdManager(MainActivity main) {
        this.main = main;

        adView = new AdView(main);
        adView.setAdSize(G.adSize);
        adView.setAdUnitId(main.getString(R.string.banner_ad_unit_id));

        MobileAds.initialize(main, main.getResources().getString(R.string.app_id));
        // The listener is attached before the first request so that request's result reaches these
        // callbacks.
        adView.setAdListener(this);

        G.uiManager.setAdView(adView);

        showAd(false);
        requestAd();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        showAd(adFreeTimer <= 0);
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();

        showAd(false);
        setAdFreeTimer(30);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);

        // Back off before the next request, depending on the error code
        switch (errorCode) {
            // Any code not listed leaves the timer as it is, so if it is already zero no later
            // request is started from here.
            case 0:
            case 1:
                setAdFreeTimer(600);
                break;
            case 2:
                setAdFreeTimer(60);
                break;
            case 3:
                setAdFreeTimer(30);
                break;
        }
    }

    public void showAd(boolean value) {
        int visibility = adView.getVisibility();
        // Acts only when the visibility actually changes, so repeated calls schedule no extra
        // layout work; GONE also frees the banner's space.
        if ((visibility == View.VISIBLE) != value) {
            adView.setVisibility(value ? View.VISIBLE : View.GONE);
            if (!G.fShowRnToolbar) {
                G.uiManager.scheduleViewOptimization();
            }
        }
    }


    public void requestAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if ((G.locationService == LocationServiceStatus.Active) && (G.lastLocation != null)) {
            builder.setLocation(G.lastLocation);
        }
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
        }

    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void onTick(int t) {
        if (adFreeTimer > 0) {
            if (--adFreeTimer == 0) {
                requestAd();
            }
        }

    }

    private void setAdFreeTimer(int seconds) {
        // With 10 ticks per second, for example, 30 seconds becomes 300 ticks for onTick to count
        // down.
        adFreeTimer = seconds * G.TimeTickPerSecond;
    }

}
