package se.synenia.prenly.domain.model.archive

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What a box on a replica page is: a web link (id is its destination id), an article, or a
 * search hit.
 */
sealed class ReplicaPageBoxType : Parcelable {
    @Parcelize
    data class Url(val url: String, val id: String?) : ReplicaPageBoxType()

    @Parcelize
    data class Article(val articleId: Int) : ReplicaPageBoxType()

    @Parcelize
    data class SearchHit(val word: String?) : ReplicaPageBoxType()

    /**
     * A data object, so every unknown box is equal to every other; it carries no data.
     */
    @Parcelize
    data object Unknown : ReplicaPageBoxType()
}
