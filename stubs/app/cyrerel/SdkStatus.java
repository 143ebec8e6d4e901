package app.cyrerel;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): whether the SDK was started.
 */
class SdkStatus {
    private final boolean started;

    SdkStatus(boolean started) {
        this.started = started;
    }

    boolean isStarted() {
        return started;
    }
}
