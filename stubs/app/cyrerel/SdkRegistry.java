package app.cyrerel;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served). The stand-in has nothing to
 * start, so its status reports started.
 */
class SdkRegistry {
    static Object status = new SdkStatus(true);

    static Object getStatus() {
        return status;
    }
}
