package app.cyrerel;

import android.util.Log;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): its logger, on Android's log.
 */
class Logger {
    static void log(int priority, String tag, Object source, String message) {
        Log.println(priority, tag, message);
    }

    static void print(String prefix, String message) {
        Log.i("Logger", prefix + message);
    }

    static String describe(Object view) {
        return view == null ? "null" : view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }
}
