/*
 * Creates a WebViewTracker for a weakly held web view and logs the attempt first. The view is read
 * from the reference only when create() runs, so if it has been collected by then, null goes to
 * both Logger.describe and the tracker.
 */
package app.cyrerel;

import android.webkit.WebView;

import app.cyrerel.fetch.FetchResult;

import java.lang.ref.WeakReference;

final class WebAdTrackerSupplier
implements TrackerLoader.TrackerSupplier<WebAdTracker> {
    private WeakReference<WebView> viewReference;

    WebAdTrackerSupplier(WebAdTrackerFactory webAdTrackerFactory, WeakReference<WebView> webViewRef) {
        this.viewReference = webViewRef;
    }

    @Override
    public FetchResult<WebAdTracker> create() {
        WebView webView = this.viewReference.get();
        String message = "Attempting to create WebAdTracker for " + Logger.describe(webView);
        Logger.log(3, "Factory", this, message);
        Logger.print("[INFO] ", message);
        return FetchResult.of(new WebViewTracker(webView));
    }
}
