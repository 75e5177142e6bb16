package se.synenia.media.reader.screens

import android.content.Context
import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.titlemanager.api.TitleApiImpl
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import stubs.backend.BackendServer
import unnamed.ConfigurationRepository

/**
 * What the app has in place when a screen opens: the stand-in's app configuration stored and
 * set, the issue and title managers set up and the titles loaded.
 */
fun openApp(backend: StandInBackend, context: Context) {
    // The configuration goes both to app_config.json and into the repository, so code reading
    // either source sees the same values.
    val configuration = BackendServer::class.java.getResourceAsStream("/stubs/data/configuration.json")!!.reader().readText()
    File(context.filesDir, "app_config.json").writeText(configuration)
    KoinJavaComponent.get<ConfigurationRepository>(ConfigurationRepository::class.java)
        .setConfiguration(Json.defaultJson.decodeFromString(AppConfigurationStorage.serializer(), configuration))
    PrenlyIssueManager.getInstance().setup()
    TitleManagerImpl.getInstance().setup(TitleStorage(), AutomaticDownloadManagerImpl(AutomaticDownloadStorage()), TitleApiImpl(backend.repository))
    // blockingFirst waits for the first load result; a failed load stops the setup here rather
    // than surfacing later as a timeout in some waitFor.
    check(TitleManagerImpl.getInstance().loadTitles().blockingFirst().indicatesSuccess())
}

/** Runs the main thread's posted work until the condition holds; the app's requests answer on other threads. */
fun waitFor(condition: () -> Boolean) {
    // The limit is 10 seconds, polling every 10 ms. idle runs before each check, so main-thread
    // work posted by other threads has landed before the condition is read.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out")
        Thread.sleep(10)
    }
}

/** The first value of the stream that passes, running the main looper meanwhile. */
fun <T : Any> Observable<T>.await(until: (T) -> Boolean = { true }): T {
    // Values may arrive on any thread; the queue hands them to the check on the test thread.
    val values = LinkedBlockingQueue<T>()
    val subscription = subscribe { values.add(it) }
    try {
        var found: T? = null
        waitFor {
            // poll gives null once the queue is empty, which ends the sequence. Values before the
            // first match are consumed and dropped, not kept for a later await.
            generateSequence { values.poll() }.firstOrNull(until)?.let { found = it }
            found != null
        }
        return found!!
    } finally {
        // Disposing in finally also stops the subscription when waitFor times out.
        subscription.dispose()
    }
}
