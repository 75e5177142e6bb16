/*
 * Drives PrenlyRepository under Robolectric against a BackendServer started on a free port for
 * each test, with every other collaborator built in setUp as an in-line object. Those objects
 * record what the repository hands back to the app: the session keeps the user token in the
 * package-named shared preferences and notes local logouts and the last saved Me, while the
 * analytics and event-bus objects count token-invalid reports and no-connection posts. Each test
 * blocks on the first emission of a call and compares the mapped result with the backend's data.
 * setUp and tearDown must stay paired, because Koin and the API base URL property are
 * process-wide.
 */
package unnamed

import android.content.Context
import okhttp3.OkHttpClient
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.synenia.media.reader.app.ExampleFlavorConfig
import se.synenia.media.reader.database.RepositoryIssueCacheProvider
import se.synenia.media.reader.utils.DefaultApiConfiguration
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryCacheProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider
import se.synenia.media.reader.utils.RepositoryTitleStorageUtilsProvider
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Me
import se.synenia.prenly.domain.model.net.jsonrpc.TitlesRequestParams
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import stubs.backend.BackendServer
import se.synenia.media.reader.BareApplication
import org.robolectric.annotation.Config

/** The repository's data calls, as the app makes them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PrenlyRepositoryTest {
    private lateinit var backend: BackendServer
    private lateinit var repository: PrenlyRepository
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Fetched anew on each use. This is the file where the session object keeps the user token,
     * and where the last test plants a token the backend never issued.
     */
    private val prefs get() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    private var loggedOut = false
    private var me: Me? = null
    private var noConnectionPosts = 0
    private var tokenInvalidReports = 0

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port. A fresh server per test also means that logins,
        // tokens and favorites, which the backend keeps in memory, start over in each test.
        backend = BackendServer.start(0)
        // Set before DefaultApiConfiguration is built below, so the API calls reach this server's
        // port.
        System.setProperty("reader.apiBaseUrl", backend.baseUrl())
        // Koin allows one started application at a time, which is why tearDown calls stopKoin. The
        // client is registered under the "PrenlyApi" name for the code under test to resolve.
        startKoin { modules(module { single(named("PrenlyApi")) { OkHttpClient() } }) }
        val settings = ExampleFlavorConfig()
        // Tokens are written with commit, so they are stored before the next request is made.
        // logoutLocally empties the stored token as well as raising loggedOut.
        val session = object : SessionManager {
            override fun logoutLocally() {
                loggedOut = true
                prefs.edit().putString("token", "").commit()
            }
            override fun saveUserToken(token: String) {
                prefs.edit().putString("token", token).commit()
            }
            override fun saveUserInfo(me: Me) {
                this@PrenlyRepositoryTest.me = me
            }
        }
        val storage = object : RepositoryStorageUtilsProvider {
            override fun readStoredAppConfig(): String? = null
            override fun clearStoredAppConfig() {}
            override fun getNotificationsActivatedByUser() = false
            override val downloadOfflineTitles = listOf<Int?>()
            override val firebaseInstanceId: String? = null
        }
        val cache = object : RepositoryCacheProvider {
            override fun getCustomStrings(): String? = null
            override fun saveCustomContent(content: String) {}
        }
        // No context token is held and saved ones are dropped, so each test starts with none.
        val tokens = object : ContextTokenStorageProvider {
            override val contextToken = ""
            override val tokenExpirationDate = 0L
            override val userToken = ""
            override val prenlyToken = ""
            override fun saveContextTokenInfo(token: String, expiresAt: Long) {}
            override fun clearCacheTokenInfo() {}
        }
        repository = PrenlyRepository(
            object : RepositoryIssueCacheProvider {},
            storage,
            object : ReaderAnalyticsProvider {
                override fun apiTokenInvalid() { tokenInvalidReports++ }
                override fun purchaseValidationFailed(reason: String?) {}
            },
            object : RepositoryEventBusProvider {
                override fun postNoInternetConnection() { noConnectionPosts++ }
            },
            cache,
            PrenlyApiProvider(DefaultApiConfiguration(context, settings), tokens),
            session,
            object : RepositoryTitleStorageUtilsProvider {},
            settings,
            object : NotificationPermissions {
                override fun hasNotificationsPermission() = false
            }
        )
    }

    @After
    fun tearDown() {
        stopKoin()
        backend.close()
        System.clearProperty("reader.apiBaseUrl")
    }

    @Test
    fun titlesComePreferredFirst() {
        // The backend's titles route moves the title whose id equals the preferred id to the front
        // with a stable sort, so the others keep their data order: 2, then 1 and 3.
        val titles = repository.requestTitles(TitlesRequestParams.Builder().setPreferredTitleId(2).build()).blockingFirst().data
        assertEquals(listOf(2, 1, 3), titles.map { it.id })
        assertEquals("Evening Herald", titles[0].name)
        assertTrue(titles[1].isVisibleInAutomaticDownloads())
    }

    @Test
    fun latestIssuesOfATitleNewestFirst() {
        val issues = repository.requestLatestIssues(1, 2).blockingFirst().data
        assertEquals(listOf("mp-2024-06-14", "mp-2024-06-13"), issues.map { it.id })
        assertEquals(LocalDate(2024, 6, 14), issues[0].publicationDate)
    }

    @Test
    fun issueCollectionIsPagedAndFilteredByDate() {
        // total_count counts every issue that passes the title and date filters before paging,
        // hence 4 while the page holds 2.
        val page = repository.requestIssueCollection(mutableListOf(1, 2), 2, 1, LocalDate(2024, 6, 1), null).blockingFirst().data
        assertEquals(4, page.totalCount)
        assertEquals(listOf("eh-2024-06-14", "mp-2024-06-13"), page.issues.map { it.id })
    }

    @Test
    fun issueMetadata() {
        val meta = repository.requestIssueMetadata(IssueIdentifier(1, "mp-2024-06-13")).blockingFirst().data
        assertEquals(IssueIdentifier(1, "mp-2024-06-13"), meta.identifier)
        assertEquals("Morning Post 13 June 2024", meta.name)
    }

    @Test
    fun archiveSearchFindsArticlesInTheDateRange() {
        // As with the collection, totalCount is the number of hits before paging, so 3 against 2
        // entries.
        val result = repository.searchArchiveItems(mutableListOf(1, 2), "bridge", 2, 0, LocalDate(2024, 6, 13), null)
            .blockingFirst().data
        assertEquals(3, result.totalCount)
        val hit = result.entries[0]
        assertEquals("Harbour bridge opens to traffic", hit.headline)
        assertEquals(IssueIdentifier(1, "mp-2024-06-14"), hit.issueIdentifier)
        assertEquals("News", hit.sectionName)
        assertEquals(2, result.entries.size)
    }

    @Test
    fun accessCheckFollowsTheIssueEntitlementAndTheSubscription() {
        // Order matters here. Before authenticate no token is stored, so only the free issue
        // passes; after the login the user's subscription to title 1 opens the other issue.
        assertTrue(repository.checkAccess("eh-2024-06-14").blockingFirst().indicatesSuccess())
        assertTrue(repository.checkAccess("mp-2024-06-14").blockingFirst().error is HttpError.AccessDeniedError)
        repository.authenticate("anna@example.com", "reader123", false)
        assertTrue(repository.checkAccess("mp-2024-06-14").blockingFirst().indicatesSuccess())
    }

    @Test
    fun loginThenMeGivesTheUser() {
        // Subscribed before logging in. The test expects exactly one user-info emission from the
        // calls that follow, and that emission must show a logged-in user.
        val seen = repository.observeUserInfo().test()
        assertTrue(repository.authenticate("anna@example.com", "reader123", false).indicatesSuccess())
        assertTrue(repository.blockingRequestUserInfo().indicatesSuccess())
        assertEquals(listOf(1), me!!.favorites.titleIds)
        assertEquals("C-1001", me!!.globalEventData["customer_number"])
        assertTrue(seen.values().single().isLoggedIn)
    }

    @Test
    fun wrongPasswordFailsAsValidationError() {
        // The backend answers a wrong password with status 400 and code invalid_credentials. The
        // repository must map that to a validation failure without logging the session out.
        val response = repository.authenticate("anna@example.com", "wrong", false)
        assertTrue(response.error is HttpError.ValidationFailedError)
        assertFalse(loggedOut)
    }

    @Test
    fun favoritesAreKeptForTheUser() {
        // The backend holds each user's favorites in an insertion-ordered set, so a title added
        // now comes after those already held. After 2 is removed, the list reads 3, 1.
        repository.authenticate("bo@example.com", "herald2024", false)
        assertTrue(repository.addFavorites(1).blockingFirst().indicatesSuccess())
        assertTrue(repository.removeFavorites(2).blockingFirst().indicatesSuccess())
        repository.blockingRequestUserInfo()
        assertEquals(listOf(3, 1), me!!.favorites.titleIds)
    }

    @Test
    fun podcastsAndAPageOfEpisodes() {
        assertEquals(listOf("morning-briefing", "long-reads"), repository.getPodcasts().blockingFirst().data.map { it.slug })
        val episodes = repository.getPodcastEpisodes("morning-briefing", 2, 1).blockingFirst().data
        assertEquals(listOf("2024-06-13", "2024-06-12"), episodes.map { it.slug })
        assertEquals(580, episodes[0].audio.duration)
    }

    @Test
    fun startPageComponents() {
        // hasAudio follows the backend's audio_duration, which it sets only for articles that
        // carry audio.
        val articles = repository.getStartPageComponentArticles(10).blockingFirst().data.articles
        assertEquals(listOf(101L, 102L, 103L), articles.map { it.id })
        assertTrue(articles[0].hasAudio)
        // The podcast component merges the episodes of all its podcasts, sorts them newest first
        // by publish date and keeps only as many as the component's limit.
        val episodes = repository.getStartPagePodcastEpisodes(20).blockingFirst().data
        assertEquals(listOf("mb-0614", "mb-0613", "mb-0612"), episodes.map { it.episode.guid })
        assertEquals("Morning Briefing", episodes[0].podcast.title)
    }

    @Test
    fun httpErrorBecomesAFailedResult() {
        // A 404 with a message becomes a result with no data and the backend's message in the
        // error.
        val result = repository.requestIssueMetadata(IssueIdentifier(1, "no-such-issue")).blockingFirst()
        assertNull(result.data)
        assertEquals("No such issue", (result.error as HttpError.PrenlyHttpError).message)
    }

    @Test
    fun noConnectionFailsAndIsAnnounced() {
        // Closing the server first makes the connection fail. The repository must report it as
        // unreachable and post exactly one no-connection event.
        backend.close()
        val result = repository.requestTitles(TitlesRequestParams.Builder().build()).blockingFirst()
        assertTrue(result.error is HttpError.ServerUnreachableError)
        assertEquals(1, noConnectionPosts)
    }

    @Test
    fun aDeviceWithoutAUserIsAnsweredAndOnlyAnUnknownTokenLogsOutLocally() {
        val seen = repository.observeUserInfo().test()
        // With no token stored the backend answers logged_in false, which still counts as a
        // success.
        assertTrue(repository.blockingRequestUserInfo().indicatesSuccess())
        assertFalse(seen.values().single().isLoggedIn)
        assertFalse(loggedOut)
        // A token the backend never issued makes it answer 401, which the test expects to end in a
        // local logout and one token-invalid report.
        prefs.edit().putString("token", "revoked-token").commit()
        assertFalse(repository.blockingRequestUserInfo().indicatesSuccess())
        assertTrue(loggedOut)
        assertEquals(1, tokenInvalidReports)
    }
}
