/*
 * Creates web view trackers only after the SDK registry reports that it has started; otherwise the
 * constructor logs the error and throws TrackerException. createTracker wraps the view in a weak
 * reference, hands a supplier to TrackerLoader, and on any exception reports it and returns a
 * TrackerStub, so callers always get a tracker.
 */
package app.cyrerel;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

final class WebAdTrackerFactory
extends AdTrackerFactoryBase {
    WebAdTrackerFactory() throws TrackerException {
        boolean sdkStarted = SdkRegistry.getStatus().isStarted();
        if (!sdkStarted) {
            String message = "Failed to initialize MoatFactory" + ", SDK was not started";
            Logger.log(3, "Factory", this, message);
            Logger.print("[ERROR] ", message);
            throw new TrackerException("Failed to initialize MoatFactory");
        }
    }

    @Override
    public WebAdTracker createTracker(WebView webView) {
        try {
            WeakReference<WebView> webViewRef = new WeakReference<WebView>(webView);
            WebAdTrackerSupplier webAdTrackerSupplier = new WebAdTrackerSupplier(this, webViewRef);
            return TrackerLoader.load(webAdTrackerSupplier, WebAdTracker.class);
        }
        catch (Exception e) {
            TrackerException.report(e);
            return new TrackerStub();
        }
    }

    @Override
    public <T> T callWithFallback(FallbackValue<T> fallbackValue) {
        // An exception from value() is reported and fallback() is returned instead. An exception
        // thrown by fallback() itself propagates to the caller.
        try {
            return fallbackValue.value();
        }
        catch (Exception e) {
            TrackerException.report(e);
            return fallbackValue.fallback();
        }
    }
}
