/*
 * Runs UrlFetcher.fetch for one URL on its own thread, dropping the result and any exception.
 */
package app.cyrerel;

final class FetchThread
extends Thread {
    private String url;

    FetchThread(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            UrlFetcher.fetch(this.url);
        }
        catch (Exception ignored) {}
    }
}
