package unnamed

interface PrenlyticsConfigProvider {
    /**
     * Read only while the user-tracking consent is given.
     */
    fun getGlobalEventData(): EventData

    /** Null while the app config names no collector. */
    fun getPrenlyticsReporterConfiguration(): PrenlyticsReporterConfiguration?
}
