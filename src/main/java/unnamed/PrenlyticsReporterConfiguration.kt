package unnamed

/** The event collector: where batches of at most maxBatchSize go; a visit ends after visitIdTimeoutMs without events. */
data class PrenlyticsReporterConfiguration(
    val url: String,
    val apiKey: String,
    val maxBatchSize: Int,
    val visitIdTimeoutMs: Long,
    val appName: String,
)
