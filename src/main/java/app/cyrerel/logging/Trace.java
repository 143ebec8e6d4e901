package app.cyrerel.logging;

public final class Trace {

    /**
     * The argument is never read, so null or any object is accepted.
     */
    public static void log(Object msg)
    {
        // Intentionally does nothing.
    }
}
