package unnamed

/** The Firebase back end; its events carry the user's global event data. */
interface FirebaseAnalyticsReporter : AnalyticsReporter {
    /**
     * While null, events are sent without the user's ids.
     */
    var statisticsProvider: FirebaseStatisticsProvider?
}
