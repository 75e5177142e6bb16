/*
 * Exercises the TitleManagerImpl singleton and UserManager against the backend rule's repository.
 * manager() sets the singleton up again for each test with new storage, a new download manager and
 * an API over that repository. The tests cover loading titles and observing them in name order,
 * the user's title choice, favourites with and without a valid token, the login flow followed by
 * the favourites transfer, and concurrent writes to TitleCache.
 */
package se.synenia.media.reader.titlemanager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.titlemanager.api.TitleApiImpl
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.HttpError
import se.synenia.media.reader.BareApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
/** Titles, the user's title and favourites through TitleManagerImpl; login state and favourites transfer through UserManager. */
class TitleManagerAndUserManagerTest {
    @get:Rule val backend = StandInBackend()

    /**
     * setup runs on the shared instance on every call, replacing the storage, download manager and
     * API that earlier tests left on it.
     */
    private fun manager() = TitleManagerImpl.getInstance().apply {
        setup(TitleStorage(), AutomaticDownloadManagerImpl(AutomaticDownloadStorage()), TitleApiImpl(backend.repository))
    }

    @Test
    fun titlesUserTitleFavorites() {
        val m = manager()
        // Titles with ids 1, 2 and 3 reach TitleCache, but observeTitles lists them by name:
        // Evening Herald (2), Morning Post (1), Weekend Magazine (3).
        val r = m.loadTitles().blockingFirst()
        assertTrue(r.indicatesSuccess())
        assertEquals(setOf(1, 2, 3), TitleCache.getTitles().keys)
        assertEquals(listOf("Evening Herald", "Morning Post", "Weekend Magazine"), m.observeTitles().blockingFirst().map { it.name })
        m.setUserTitle(UserTitleSelection.SelectedTitle(2)).blockingAwait()
        assertEquals(UserTitleSelection.SelectedTitle(2), m.getUserTitle())
        // Favourites need a logged-in user; adding and then removing title 1 leaves the set empty.
        backend.login("bo@example.com", "herald2024")
        assertTrue(m.addFavorite(1).blockingFirst().indicatesSuccess())
        assertEquals(setOf(1), m.favoriteTitlesIds())
        assertTrue(m.removeFavorite(1).blockingFirst().indicatesSuccess())
        assertEquals(emptySet<Int>(), m.favoriteTitlesIds())
        // Once the stored token is replaced, addFavorite reports failure, and the failed add
        // leaves the favourites set unchanged.
        Preferences.setPrenlyToken("")
        assertFalse(m.addFavorite(3).blockingFirst().indicatesSuccess())
        assertEquals(emptySet<Int>(), m.favoriteTitlesIds())
    }

    @Test
    fun loginStateAndTransfer() {
        manager()
        val latch = CountDownLatch(1)
        // Starts non-null, so assertNull proves that the callback ran and reported no error.
        var err: HttpError? = HttpError.PrenlyHttpError("x")
        UserManager.startLoginFlow("anna@example.com", "reader123", true) { err = it; latch.countDown() }
        // The latch bounds the wait for the login callback to ten seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertNull(err)
        assertTrue(UserManager.isLoggedIn())
        // After handleLoginSuccess the transfer-favourites flag is set; the transfer that follows
        // leaves title 1 as the only favourite.
        UserManager.handleLoginSuccess()
        assertTrue(Preferences.showTransferFavorites())
        val t = TitleManagerImpl.getInstance().transferFavorites().blockingFirst()
        assertTrue(t.indicatesSuccess())
        assertEquals(setOf(1), TitleManagerImpl.getInstance().favoriteTitlesIds())
        UserManager.logoutLocally(true)
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun titlesSetFromSeveralThreadsAtOnceStillReachANewSubscriber() {
        val m = manager()
        val first = m.observeTitles().subscribe()
        // Four threads each call setTitles 20,000 times, 80,000 calls in all, while the first
        // subscriber stays attached. A new subscriber must still receive the empty list; if no
        // value were delivered, blockingFirst would hang.
        val setters = List(4) { Thread { repeat(20_000) { TitleCache.setTitles(emptyList()) } } }
        setters.forEach { it.start() }
        setters.forEach { it.join() }
        assertEquals(emptyList<Any>(), m.observeTitles().blockingFirst())
        first.dispose()
    }
}
