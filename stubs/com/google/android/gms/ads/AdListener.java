// Stand-in for the ad service's listener (the real ads SDK is on no registry here): only the
// callbacks that Utility overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
