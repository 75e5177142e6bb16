package se.synenia.media.reader.podcasts

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModel
import java.time.Duration
import org.junit.Assert.fail
import org.koin.core.context.loadKoinModules
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import se.synenia.media.reader.R
import se.synenia.media.reader.audio.AudioHost
import se.synenia.media.reader.audio.AudioPlayerViewModel
import se.synenia.media.reader.podcastmanager.PodcastManager
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserViewModel
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeViewModel
import se.synenia.media.reader.widget.startpage.PodcastStartPageViewModel

/**
 * The podcast screens' definitions of the app's Koin module over StandInBackend's repository, and the
 * audio service the screens' player binds to.
 */
fun startPodcasts(): AudioHost {
    // The definitions are added to those already loaded.
    loadKoinModules(podcastDefinitions)
    return AudioHost()
}

private val podcastDefinitions = module {
    single { PodcastManager(get()) }
    viewModel { PodcastBrowserViewModel(get()) }
    // The channel's slug comes as a parameter from the screen.
    viewModel { p -> PodcastDetailsViewModel(p.get(), get()) }
    // Four parameters are required and the fifth may be absent.
    viewModel { p -> PodcastEpisodeViewModel(p.get(), p.get(), p.get(), p.get(), p.getOrNull(), get()) }
    viewModel { PodcastStartPageViewModel(get()) }
    viewModel { AudioPlayerViewModel() }
}

/** Runs the main looper (frames included) until the condition holds; the requests run on other threads. */
fun idleUntil(condition: () -> Boolean) {
    // There are 300 rounds, each with 20 ms of looper time and 10 ms of real sleep, so about 3 s
    // of real waiting at least.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // The real sleep gives the request threads time to answer.
        Thread.sleep(10)
    }
    fail("condition not met")
}

/**
 * The Compose semantics of the activity's compose_view, merged as accessibility services see them,
 * after a layout pass (Robolectric draws no frames, where Compose lays out lazy lists' new items).
 */
fun Activity.nodes(): List<SemanticsNode> {
    // The ComposeView's first child is its composition root, which can be laid out on demand.
    val root = findViewById<ComposeView>(R.id.compose_view).getChildAt(0) as RootForTest
    root.measureAndLayoutForTest()
    // true asks for merged nodes, so a row's texts are read together.
    return root.semanticsOwner.getAllSemanticsNodes(true)
}

/**
 * A node's labels are its texts followed by its content descriptions.
 */
private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun Activity.shows(label: String) = nodes().any { label in it.labels() }

/** Clicks the index-th node labelled so, as a tap does. */
fun Activity.click(label: String, index: Int = 0) {
    // Only clickable nodes are counted for the index. An index past the last match throws.
    nodes().filter { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }[index]
        .config[SemanticsActions.OnClick].action!!()
}

/** Scrolls the screen's list to its end. */
fun Activity.scrollToEnd() {
    // 1e6 px is far past any list here, so the scroll stops at the end.
    nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!(0f, 1e6f)
}

/** The activity's view model of that class, as the screen got it. */
inline fun <reified T : ViewModel> ComponentActivity.viewModel(): T =
    viewModelStore.keys().mapNotNull { viewModelStore[it] }.filterIsInstance<T>().single()

/** The views under this one whose text is shown (a snackbar's message, a list row). */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
