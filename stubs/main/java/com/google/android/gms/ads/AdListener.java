/*
 * Stand-in for Google Mobile Ads, which no registry here serves: a plain placeholder that loads
 * and shows no ad. Only the members the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
