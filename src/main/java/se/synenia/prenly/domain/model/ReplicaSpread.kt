/*
 * Models one spread of a replica edition, read from JSON whose snake_case keys are mapped by
 * SerialName and also Java-serializable. Its helpers place pages on the left or right by the
 * parity of firstPageNumber, where an even first number means pages[0] is the left page. The left
 * and right helpers cap indexing with numberOfPages, while getPageByPosition, indexOf and
 * containsPage use the full pages list.
 */
package se.synenia.prenly.domain.model

import java.io.Serializable
import kotlin.math.min
import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class ReplicaSpread(
    val part: String? = null,
    val id: Int = 0,
    @SerialName("num_pages") val pageCount: Int = 0,
    @SerialName("first_page_no") val firstPageNumber: Int = 0,
    @SerialName("last_page_no") val lastPageNumber: Int = 0,
    @SerialName("part_slug") val partSlug: String? = null,
    @SerialName("relative_path") val relativePath: String? = null,
    val pages: List<ReplicaPage> = emptyList(),
) : Serializable {
    /**
     * Prints one number for a single-page spread and a range otherwise, e.g. first 4 and last 5
     * give "ReplicaSpread 4-5".
     */
    override fun toString(): String {
        return if (firstPageNumber == lastPageNumber) {
            "ReplicaSpread $firstPageNumber"
        } else {
            "ReplicaSpread $firstPageNumber-$lastPageNumber"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReplicaSpread) {
            return false
        }

        if (part != other.part
            || id != other.id
            || pageCount != other.pageCount
            || firstPageNumber != other.firstPageNumber
            || lastPageNumber != other.lastPageNumber
            || partSlug != other.partSlug
            || relativePath != other.relativePath
            || pages != other.pages
        ) {
            return false
        }

        return true
    }

    fun getPageByPosition(position: Int): ReplicaPage? {
        return if (position >= 0 && position < pages.size) {
            pages[position]
        } else {
            null
        }
    }

    fun containsPage(page: ReplicaPage): Boolean {
        return pages.contains(page)
    }

    /**
     * Taking the smaller value keeps pages[0] and pages[1] in range when pageCount and the loaded
     * list disagree, e.g. pageCount 2 with one loaded page gives 1.
     */
    val numberOfPages: Int
        get() = min(pageCount, pages.size)

    val leftPage: ReplicaPage?
        get() {
            return if (numberOfPages > 0 && firstPageNumber % 2 == 0) {
                pages[0]
            } else {
                null
            }
        }

    val rightPage: ReplicaPage?
        get() {
            if (numberOfPages == 0) {
                return null
            }
            // An even first page fills the left slot, so the right page is index 1, e.g. first
            // page 2 with two pages; an odd first page such as 3 puts pages[0] on the right.
            val rightPageIndex = if (firstPageNumber % 2 == 0) 1 else 0
            return if (rightPageIndex < numberOfPages) {
                pages[rightPageIndex]
            } else {
                null
            }
        }

    fun indexOf(page: ReplicaPage): Int {
        return pages.indexOf(page)
    }

    fun getLeftPageImageMedia(): Media? {
        val leftPage = leftPage ?: return null

        return leftPage.imageMedia
    }

    fun getRightPageImageMedia(): Media? {
        val rightPage = rightPage ?: return null

        return rightPage.imageMedia
    }

    val pageRangeString: String
        get() {
            return if (firstPageNumber == lastPageNumber) {
                "$firstPageNumber"
            } else {
                "$firstPageNumber-$lastPageNumber"
            }
        }
}
