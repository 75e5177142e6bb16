package se.synenia.media.reader

import android.content.Context
import android.util.SparseArray
import androidx.work.impl.WorkManagerImpl
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RuntimeEnvironment
import se.synenia.media.reader.app.ExampleFlavorConfig
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.utils.DefaultApiConfiguration
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.Me
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import stubs.backend.BackendServer
import unnamed.ConfigurationRepository
import unnamed.NotificationPermissions
import unnamed.PrenlyApiProvider
import unnamed.PrenlyRepository
import unnamed.SessionManager
import unnamed.SettingsStore

/**
 * Starts the backend stand-in and Koin with the app's repository over it, joined to this area's
 * stores; the app's static stores start empty in each test, as TestSyneniaReaderApplication clears
 * them. Needs SyneniaReaderApplication as the test's application.
 */
class StandInBackend : ExternalResource() {
    /**
     * Both are set in before(); reading either earlier throws, as they are lateinit.
     */
    lateinit var server: BackendServer
    lateinit var repository: Repository
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server = BackendServer.start(0)
        // The property is set before anything below is built, and after() clears it so later tests
        // do not inherit this server's address.
        System.setProperty("reader.apiBaseUrl", server.baseUrl())
        val settings = ExampleFlavorConfig()
        // Keeps the session in Preferences: logout writes an empty token, a login writes the
        // issued token, and user info stores only the user.
        val session = object : SessionManager {
            override fun logoutLocally() = Preferences.setPrenlyToken("")
            override fun saveUserToken(token: String) = Preferences.setPrenlyToken(token)
            override fun saveUserInfo(me: Me) = Preferences.setUser(me.user)
        }
        // The token values are fixed: saves and clears are dropped, so the values never change
        // during a test.
        val tokens = object : ContextTokenStorageProvider {
            override val contextToken = ""
            override val tokenExpirationDate = 0L
            override val userToken = ""
            override val prenlyToken = ""
            override fun saveContextTokenInfo(token: String, expiresAt: Long) {}
            override fun clearCacheTokenInfo() {}
        }
        val analytics = object : ReaderAnalyticsProvider {
            override fun apiTokenInvalid() {}
            override fun purchaseValidationFailed(reason: String?) {}
        }
        // The notification permission is always reported as granted.
        val permissions = object : NotificationPermissions {
            override fun hasNotificationsPermission() = true
        }
        // Koin singles are created on first use; the get at the end of before() forces the
        // repository and everything it needs to be built.
        startKoin {
            modules(module {
                single(named("PrenlyApi")) { OkHttpClient() }
                single<SettingsStore> { settings }
                single<Repository> {
                    PrenlyRepository(
                        IssuesDataSource, StorageUtils, analytics, EventBus.getDefault(), StorageUtils,
                        PrenlyApiProvider(DefaultApiConfiguration(context, settings), tokens), session, TitleStorage(),
                        settings, permissions
                    )
                }
                single { ConfigurationRepository() }
            })
        }
        repository = KoinJavaComponent.get(Repository::class.java)
    }

    /**
     * Teardown runs in the reverse order of before().
     */
    override fun after() {
        stopKoin()
        server.close()
        System.clearProperty("reader.apiBaseUrl")
    }

    /**
     * Forgets what the static stores hold in memory, as a new start of the app would; WorkManager
     * then starts again for the app that asks for it.
     */
    fun resetStatics() {
        (field(IssueInfoCache::class.java, "cacheTable") as SparseArray<*>).clear()
        setField(IssuesDataSource::class.java, "helper", null)
        setField(PrenlyIssueManager::class.java, "instance", null)
        setField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        setField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    fun login(username: String, password: String) {
        // check throws IllegalStateException when authentication does not indicate success, which
        // fails the calling test.
        check(repository.authenticate(username, password, false).indicatesSuccess())
    }

    /**
     * isAccessible opens private fields, and the null receiver means a static field; on a
     * non-static field, get and set throw NullPointerException.
     */
    private fun field(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setField(owner: Class<*>, name: String, value: Any?) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
