package app.cyrerel.fetch;

import java.util.NoSuchElementException;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): a value that may be absent.
 */
public final class FetchResult<T> {
    private final T value;

    private FetchResult(T value) {
        this.value = value;
    }

    public static <T> FetchResult<T> of(T value) {
        return new FetchResult<T>(value);
    }

    public static <T> FetchResult<T> empty() {
        return new FetchResult<T>(null);
    }

    public T get() {
        if (value == null) throw new NoSuchElementException("empty result");
        return value;
    }
}
