package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served: the banner size constant.
 */
public class AdSize {
    /**
     * The real BANNER is 320x50 dp; this has no size.
     */
    public static final AdSize BANNER = new AdSize();
}
