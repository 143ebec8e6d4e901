package app.cyrerel;

import app.cyrerel.fetch.FetchResult;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): hands back what the supplier
 * creates.
 */
class TrackerLoader {
    interface TrackerSupplier<T> {
        FetchResult<T> create();
    }

    static <T> T load(TrackerSupplier<T> supplier, Class<T> type) {
        return type.cast(supplier.create().get());
    }
}
