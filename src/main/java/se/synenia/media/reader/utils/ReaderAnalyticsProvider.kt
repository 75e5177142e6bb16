package se.synenia.media.reader.utils

/** The analytics events the repository reports. */
interface ReaderAnalyticsProvider {
    /**
     * The repository calls these; the failure reason may be null.
     */
    fun apiTokenInvalid()

    fun purchaseValidationFailed(reason: String?)
}
