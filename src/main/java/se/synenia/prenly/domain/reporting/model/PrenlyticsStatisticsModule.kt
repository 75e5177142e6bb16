package se.synenia.prenly.domain.reporting.model

/**
 * config is nullable, so the module may be listed without url, apiKey or batch settings.
 */
data class PrenlyticsStatisticsModule(
    override val eventsToTrack: List<String>?,
    val config: Config?,
) : StatisticsModule {

    /** url and apiKey of the collector; events are sent in batches of at most maxBatchSize. */
    data class Config(
        val url: String,
        val apiKey: String,
        val maxBatchSize: Int,
        val visitIdTimeoutSecs: Int,
    )
}
