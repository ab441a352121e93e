// Stand-in for Google Mobile Ads (an ad service, not rebuilt): what an ad tells its owner.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
