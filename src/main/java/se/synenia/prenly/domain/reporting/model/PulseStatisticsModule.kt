/*
 * Settings of the Pulse statistics module: the events it tracks, plus an optional config. That
 * config may hold a mapping from each consent category to its purpose ids.
 */
package se.synenia.prenly.domain.reporting.model

data class PulseStatisticsModule(
    override val eventsToTrack: List<String>?,
    val config: Config?,
) : StatisticsModule {

    data class Config(
        val consentPurposeMapping: ConsentPurposeMapping?,
    )

    /** Consent purpose ids per Pulse consent category. */
    data class ConsentPurposeMapping(
        val analytics: List<String>,
        val marketing: List<String>,
        val advertisement: List<String>,
        val personalization: List<String>,
    )
}
