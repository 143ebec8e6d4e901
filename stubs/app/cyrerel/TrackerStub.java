package app.cyrerel;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): the tracker that tracks nothing.
 */
class TrackerStub implements WebAdTracker {
}
