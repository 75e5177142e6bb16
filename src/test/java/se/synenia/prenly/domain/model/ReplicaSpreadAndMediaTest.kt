/*
 * Checks under Robolectric how a replica spread places its pages by the parity of its first page
 * number and caps its page count, and how Media picks its id and decides whether it can be
 * downloaded.
 */
package se.synenia.prenly.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.synenia.media.reader.BareApplication
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class ReplicaSpreadAndMediaTest {
    private val page1 = ReplicaPage(pageNumber = 1)
    private val page2 = ReplicaPage(pageNumber = 2)
    private val page3 = ReplicaPage(pageNumber = 3)

    @Test
    fun evenFirstPageStartsWithTheLeftPage() {
        val spread = ReplicaSpread(pageCount = 2, firstPageNumber = 2, lastPageNumber = 3, pages = listOf(page2, page3))
        assertSame(page2, spread.leftPage)
        assertSame(page3, spread.rightPage)
        assertEquals("2-3", spread.pageRangeString)
    }

    /**
     * An odd first page has no left-hand partner, so the spread's only page goes on the right and
     * the range shows a single number.
     */
    @Test
    fun oddFirstPageHasOnlyARightPage() {
        val spread = ReplicaSpread(pageCount = 1, firstPageNumber = 1, lastPageNumber = 1, pages = listOf(page1))
        assertNull(spread.leftPage)
        assertSame(page1, spread.rightPage)
        assertEquals("1", spread.pageRangeString)
    }

    /**
     * numberOfPages follows the pages actually loaded, not pageCount, and positions past them or
     * below zero give null.
     */
    @Test
    fun pageCountBeyondTheLoadedPagesIsCappedAndPositionsOutsideGiveNull() {
        val spread = ReplicaSpread(pageCount = 2, firstPageNumber = 2, lastPageNumber = 3, pages = listOf(page2))
        assertEquals(1, spread.numberOfPages)
        assertNull(spread.rightPage)
        assertNull(spread.getPageByPosition(1))
        assertNull(spread.getPageByPosition(-1))
    }

    /**
     * Without a checksum the id is derived from the url and the thumbnail id from the thumbnail
     * url, as the expected strings show.
     */
    @Test
    fun mediaIdPrefersChecksumThenUrlThenThumbnail() {
        assertEquals("sum", Media(checksum = "sum", url = "u", thumbnailUrl = "t").getId())
        val byUrl = Media(checksum = null, url = "ab", thumbnailUrl = "t")
        assertEquals("YWI=", byUrl.getId())
        assertEquals("dA==", byUrl.getThumbnailId())
        assertEquals("", Media(checksum = null).getId())
    }

    /**
     * An empty checksum alone is not enough to download, but a thumbnail url is.
     */
    @Test
    fun mediaCanBeDownloadedOnlyWithSomethingToFetch() {
        assertFalse(Media(checksum = "").canBeDownloaded())
        assertTrue(Media(checksum = null, thumbnailUrl = "t").canBeDownloaded())
    }
}
