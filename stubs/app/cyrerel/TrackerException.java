package app.cyrerel;

import android.util.Log;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): its error type. Reporting only
 * logs the error.
 */
class TrackerException extends Exception {
    TrackerException(String message) {
        super(message);
    }

    static void report(Exception e) {
        Log.w("TrackerException", e);
    }
}
