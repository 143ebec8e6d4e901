package app.cyrerel;

/**
 * Stand-in for the ad-tracking SDK (an ad service, not served): a tracker for one ad view.
 */
interface WebAdTracker {
}
