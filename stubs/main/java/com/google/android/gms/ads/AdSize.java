/*
 * Stand-in for Google Mobile Ads, which no registry here serves: a plain placeholder that loads
 * and shows no ad. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
