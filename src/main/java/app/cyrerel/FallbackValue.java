/*
 * Pairs a value with a substitute that callers use when value() throws.
 */
package app.cyrerel;

public interface FallbackValue<T> {
    T value();

    T fallback();
}
