/*
 * Each case except Unknown also implements one of three sealed groups, so callers can route a tab,
 * a reader issue or another screen with exhaustive when branches. Data objects carry no values,
 * and data classes compare by value.
 */
package se.synenia.prenly.domain.model

/**
 * Where a deep link leads: a start-page tab, an issue in a reader, another screen, or nowhere.
 */
sealed interface Destination {
    /**
     * Tab destinations switch the start page's tab and carry no values.
     */
    data object Home : TabDestination
    data object Search : TabDestination
    data object MyContent : TabDestination
    data object Podcast : TabDestination
    data object Settings : TabDestination
    data object Titles : TabDestination

    /**
     * Replica destinations open an issue, or a title's latest one, in a reader.
     */
    data class Publication(val issueIdentifier: IssueIdentifier) : ReplicaDestination
    data class LatestPublication(val titleId: Int) : ReplicaDestination
    data class Article(val issueIdentifier: IssueIdentifier, val articleId: Int) : ReplicaDestination
    data class ReplicaSpread(
        val issueIdentifier: IssueIdentifier,
        val spreadNumber: Int,
        val pageNumbers: List<Int>
    ) : ReplicaDestination
    data class ReplicaOverview(val issueIdentifier: IssueIdentifier) : ReplicaDestination
    data class CollectiveWork(val issueIdentifier: IssueIdentifier) : ReplicaDestination

    /**
     * Screen destinations open a screen outside the reader by slug or title id.
     */
    data class SectionPage(val sectionSlug: String) : ScreenDestination
    data object ChooseTitle : ScreenDestination
    data class Title(val titleId: Int) : ScreenDestination
    data class PodcastChannel(val channelSlug: String) : ScreenDestination
    data class PodcastChannelEpisode(val channelSlug: String, val episodeSlug: String) : ScreenDestination

    /**
     * Unknown belongs to no group, so group-based routing must handle it separately.
     */
    data object Unknown : Destination
}

/**
 * Being sealed, the three groups can only be implemented within this module and package.
 */
sealed interface TabDestination : Destination

sealed interface ReplicaDestination : Destination

sealed interface ScreenDestination : Destination
