/*
 * Maps a deep-link Uri to a Destination. parse defers the work into a Single, and destinationOf
 * turns the Uri into path segments and branches on their count and first segment. Podcast and
 * title links go to helpers that check the remaining segments. Any input that does not fit,
 * including non-numeric ids, ends as Destination.Unknown rather than an error.
 */
package se.synenia.prenly.domain.deeplinks

import android.net.Uri
import io.reactivex.rxjava3.core.Single
import se.synenia.prenly.domain.model.Destination
import se.synenia.prenly.domain.model.IssueIdentifier

/**
 * Reads the app's deep links. Only the path counts (for a custom scheme the host is the first
 * segment), so https links on the app's base URL and scheme links read alike:
 *   /, /search, /my-content, /podcasts, /settings, /titles          start-page tabs
 *   /choose-title, /sections/{slug}, /titles/{titleId}             screens
 *   /podcasts/{slug}, /podcasts/{slug}/episodes/{episodeSlug}
 *   /titles/{titleId}/latest                                        newest issue of a title
 *   /titles/{titleId}/issues/{issueId}                              an issue, then optionally
 *     /articles/{articleId}, /spreads/{spreadNumber}[?pages=2,3], /overview, /collective-work
 * Anything else is Destination.Unknown.
 */
class DeepLinkParser {

    /**
     * fromCallable runs destinationOf only when subscribed, on the subscribing thread, and any
     * exception it throws arrives as onError.
     */
    fun parse(uri: Uri): Single<Destination> = Single.fromCallable { destinationOf(uri) }

    private fun destinationOf(uri: Uri): Destination {
        // The scheme test ignores case. A null scheme takes the second branch, where a null host
        // is dropped. Empty segments are filtered out, so doubled or trailing slashes do not
        // count.
        val segments = if (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
            uri.pathSegments
        } else {
            // For example, a custom-scheme link with host "titles" and path "/12" and an https
            // link with path "/titles/12" both give ["titles", "12"].
            listOfNotNull(uri.host) + uri.pathSegments
        }.filter { it.isNotEmpty() }
        // Zero segments, for example an https link with path "/", opens Home.
        return when (segments.size) {
            0 -> Destination.Home
            // "sections" alone is Unknown, whereas "titles" alone opens the Titles tab.
            1 -> when (segments[0]) {
                "search" -> Destination.Search
                "my-content" -> Destination.MyContent
                "podcasts" -> Destination.Podcast
                "settings" -> Destination.Settings
                "titles" -> Destination.Titles
                "choose-title" -> Destination.ChooseTitle
                else -> Destination.Unknown
            }
            else -> when (segments[0]) {
                "sections" -> if (segments.size == 2) Destination.SectionPage(segments[1]) else Destination.Unknown
                "podcasts" -> podcastDestination(segments)
                "titles" -> titleDestination(uri, segments)
                else -> Destination.Unknown
            }
        }
    }

    /**
     * /podcasts/news/episodes/ep1 gives channel "news" with episode "ep1"; three segments, or five
     * or more, give Unknown.
     */
    private fun podcastDestination(segments: List<String>): Destination = when {
        segments.size == 2 -> Destination.PodcastChannel(segments[1])
        segments.size == 4 && segments[2] == "episodes" -> Destination.PodcastChannelEpisode(segments[1], segments[3])
        else -> Destination.Unknown
    }

    private fun titleDestination(uri: Uri, segments: List<String>): Destination {
        // The title id must parse as an Int, so /titles/abc/latest is Unknown.
        val titleId = segments[1].toIntOrNull() ?: return Destination.Unknown
        if (segments.size == 2) return Destination.Title(titleId)
        if (segments.size == 3) {
            return if (segments[2] == "latest") Destination.LatestPublication(titleId) else Destination.Unknown
        }
        // Here there are at least four segments, so segments[3] exists; the issue id is kept as
        // text.
        if (segments[2] != "issues") return Destination.Unknown
        val issue = IssueIdentifier(titleId, segments[3])
        // rest is what follows /titles/{id}/issues/{issueId}; each case must match it exactly.
        val rest = segments.drop(4)
        return when {
            rest.isEmpty() -> Destination.Publication(issue)
            rest == listOf("overview") -> Destination.ReplicaOverview(issue)
            rest == listOf("collective-work") -> Destination.CollectiveWork(issue)
            // A non-numeric article id gives Unknown.
            rest.size == 2 && rest[0] == "articles" ->
                rest[1].toIntOrNull()?.let { Destination.Article(issue, it) } ?: Destination.Unknown
            rest.size == 2 && rest[0] == "spreads" -> rest[1].toIntOrNull()?.let { spread ->
                val pages = uri.getQueryParameter("pages")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
                Destination.ReplicaSpread(issue, spread, pages.orEmpty())
            } ?: Destination.Unknown
            else -> Destination.Unknown
        }
    }
}
