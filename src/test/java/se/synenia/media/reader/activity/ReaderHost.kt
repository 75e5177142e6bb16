package se.synenia.media.reader.activity

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.Assert.fail
import org.koin.java.KoinJavaComponent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import se.synenia.media.audio.service.AudioService
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.fragment.ReaderPageFragment
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Repository

/**
 * The article reader as the app opens it (RunningApp: the manifest's Application and its Koin over
 * the stand-in server): text-to-speech ready, the titles loaded, the issue downloaded, then
 * ArticleReaderActivity started by its own intent builder.
 */
class ReaderHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val issueId = IssueIdentifier(3, "wm-2024-06-08")

    init {
        // Static state left over from an earlier test is cleared before this host is set up.
        StandInBackend().resetStatics()
        // The engine gets a UK voice, so text-to-speech has a voice to choose.
        ShadowTextToSpeech.addVoice(Voice("en-gb-x", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        // The start made the TtsManager; the host's engine answers when told.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // No audio service here: the pages' audio controls find none to connect to.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, AudioService::class.java))
        // blockingFirst waits for the first emission of the titles.
        KoinJavaComponent.get<TitleManager>(TitleManager::class.java).loadTitles().blockingFirst()
        val repository = KoinJavaComponent.get<Repository>(Repository::class.java)
        // The issue and its articles are fetched through the repository and saved, so the reader
        // opens the issue as downloaded.
        val issue = repository.requestIssue(issueId, false).data
        val articles = repository.requestArticleWithDocument(issueId.issueId!!, issue.articleInfos.map { it.id }.toMutableList(), false).data
        StorageUtils.saveIssue(issue, articles)
    }

    fun start(articleId: Int): ArticleReaderActivity {
        val intent = ArticleReaderActivity.buildActivityIntent(app, issueId, issueId, articleId, null, false)
        val activity = RunningApp.launch<ArticleReaderActivity>(intent).get()
        idle()
        return activity
    }

    /**
     * This advances the main looper's clock by 500 ms and runs whatever was posted for that
     * window.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Runs the main looper until the condition holds; API calls run on other threads. */
    fun idleUntil(condition: () -> Boolean) {
        // At most 300 rounds are run. That is 300 × 500 ms = 150 s of looper time but only about
        // 300 × 10 ms = 3 s of real sleep, which leaves time for other threads to answer.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** The page in front: the one resumed. */
    fun page(activity: ArticleReaderActivity): ReaderPageFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<ReaderPageFragment>().single { it.isResumed }

    /**
     * The views are walked depth first, so the texts come in view order.
     */
    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun pageText(activity: ArticleReaderActivity): String = texts(page(activity).requireView()).joinToString("\n") { it.text }
}
