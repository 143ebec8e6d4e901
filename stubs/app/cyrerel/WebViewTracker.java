package app.cyrerel;

import android.webkit.WebView;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): a tracker bound to a WebView.
 */
class WebViewTracker implements WebAdTracker {
    final WebView webView;

    WebViewTracker(WebView webView) {
        this.webView = webView;
    }
}
