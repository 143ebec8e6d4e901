package app.cyrerel;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served). The stand-in has nothing to
 * start, so its status reports started.
 */
class SdkRegistry {
    static SdkStatus status = new SdkStatus(true);

    static SdkStatus getStatus() {
        return status;
    }
}
