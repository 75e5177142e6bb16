package se.synenia.prenly.domain.reporting.model

/** The statistics modules the app config turns on. */
data class Statistics(
    val modules: List<StatisticsModule>,
)
