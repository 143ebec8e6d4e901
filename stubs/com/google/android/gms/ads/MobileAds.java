package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served: there is nothing to initialize.
 */
public class MobileAds {
    /**
     * The real one starts SDK setup.
     */
    public static void initialize(Context context) {
    }
}
