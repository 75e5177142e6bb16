package se.synenia.prenly.domain.reporting.model

/** One statistics module; a null eventsToTrack means every event is tracked. */
sealed interface StatisticsModule {
    /**
     * Sealed, so code matching on modules must handle every module type here.
     */
    val eventsToTrack: List<String>?
}
