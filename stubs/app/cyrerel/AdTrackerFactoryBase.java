package app.cyrerel;

import android.webkit.WebView;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): the factory type that
 * WebAdTrackerFactory fills in.
 */
abstract class AdTrackerFactoryBase {
    public abstract WebAdTracker createTracker(WebView webView);

    public abstract <T> T callWithFallback(FallbackValue<T> fallbackValue);
}
