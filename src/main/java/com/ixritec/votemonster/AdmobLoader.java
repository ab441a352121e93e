/*
 * Loads an interstitial ad and a banner ad for an activity as soon as the object is constructed,
 * and shows the interstitial once it is ready. The constructor builds each ad request with every
 * device id from the testersId array registered as a test device. It then starts the interstitial
 * load and arranges for a new load whenever the ad is closed. A poll shows the ad 5 seconds later,
 * or retries every 2 seconds until it has loaded. destroy removes that poll, and showInterstitial
 * shows the ad only if it has already loaded.
 */
package com.ixritec.votemonster;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {

    public InterstitialAd interstitial;
    /**
     * When false, the constructor returns at once and interstitial stays null, which is why
     * showInterstitial checks for null.
     */
    private static final boolean enabled = true;
    private final Handler adShow = new Handler();
    private Runnable runAd;

    public AdmobLoader(Context context, int ad_view_id) {
        if (!enabled) return;

        AdView adView;

        // Create the interstitial.
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.banner_inter));

        // Create ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        String[] testers = context.getResources().getStringArray(R.array.testersId);
        int i;
        for (i = 0; i < testers.length; i++) adRequestBuilder.addTestDevice(testers[i]);

        AdRequest adRequest = adRequestBuilder.build();

        // Begin loading your interstitial.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // Requests the next interstitial as soon as one closes, so a later
                // showInterstitial call has a loaded ad to show.
                interstitial.loadAd(adRequest);
            }
        });

        interstitial.loadAd(adRequest);

        // Show the interstitial once it has loaded, retrying every 2 seconds
        runAd = new Runnable() {
            @Override
            public void run() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    // Reposts itself, so polling continues until an ad loads or destroy removes
                    // the callback.
                    adShow.postDelayed(this, 2000);
                }
            }
        };

        adShow.postDelayed(runAd, 5000);

        // The cast requires context to be an Activity; the banner gets its own freshly built
        // request with the same test devices.
        adView = ((Activity) context).findViewById(ad_view_id);
        adRequestBuilder = new AdRequest.Builder();

        for (i = 0; i < testers.length; i++) adRequestBuilder.addTestDevice(testers[i]);

        AdRequest adRequestBanner = adRequestBuilder.build();
        adView.loadAd(adRequestBanner);
    }

    public void showInterstitial() {
        if (interstitial != null) {
            if (interstitial.isLoaded()) interstitial.show();
        }
    }

    /** Stops the interstitial's retries, so they end with the activity. */
    public void destroy() {
        adShow.removeCallbacks(runAd);
    }
}
