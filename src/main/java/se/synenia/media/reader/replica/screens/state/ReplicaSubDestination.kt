package se.synenia.media.reader.replica.screens.state

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Where the replica screen goes once its issue is shown. */
sealed interface ReplicaSubDestination : Parcelable {
    /** The page overview. */
    @Parcelize
    data object Overview : ReplicaSubDestination

    /** The inserted issues of a collective work. */
    @Parcelize
    data object CollectiveWork : ReplicaSubDestination

    /**
     * The article with this id, opened once the issue is shown.
     */
    @Parcelize
    data class Article(val articleId: Int) : ReplicaSubDestination
}
