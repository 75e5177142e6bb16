/*
 * Shows one podcast episode. The screen and its view model get their values from the intent
 * extras, and the view model's state shows or hides an audio player view from the layout binding.
 * Calls to start a purchase or an authority or OAuth activity, and to set whether a dialog is
 * open, are all passed to one LoginPurchaseLifecycleManager. That manager is added as a lifecycle
 * observer in onCreate and also gets any new intent. Callers should build the launch intent with
 * the companion helpers so the extra keys match what onCreate reads.
 */
package se.synenia.media.reader.screens.podcastepisode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import se.synenia.media.reader.activity.BaseFragmentActivity
import se.synenia.media.reader.activity.LoginPurchaseLifecycleManager
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.audio.AudioPlayerHost
import se.synenia.media.reader.audio.AudioPlayerViewModel
import se.synenia.media.reader.audio.setupAudioPlayer
import se.synenia.media.reader.audio.setupBackPressHandling
import se.synenia.media.reader.databinding.ActivityComposeAudioPlayerBinding
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.media.reader.screens.podcastepisode.view.PodcastEpisodeScreen
import se.synenia.media.reader.ui.util.setContentWithKoin
import se.synenia.media.reader.utils.updateStatusBarColor
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.PodcastEpisode
import se.synenia.prenly.domain.model.Product

class PodcastEpisodeActivity : BaseFragmentActivity(), AuthorizationHostActivity, AudioPlayerHost {

    private val audioPlayerViewModel: AudioPlayerViewModel by inject()

    /**
     * Every delegating override below uses this one instance. It is added as a lifecycle observer
     * only after onCreate's extras check passes, so an activity that finishes early never
     * registers it.
     */
    private val loginLifecycleManager = LoginPurchaseLifecycleManager(this, this, activityResultRegistry)

    override fun initiatePurchaseFlow(product: Product, productFilter: String?, issueIdentifier: IssueIdentifier) {
        loginLifecycleManager.initiatePurchaseFlow(product, productFilter, issueIdentifier)
    }

    /**
     * Assigned in onCreate only after the extras check. showAudioPlayer and hideAudioPlayer read
     * it, so calling them earlier, or after an early finish, throws because the lateinit property
     * is uninitialized.
     */
    lateinit var binding: ActivityComposeAudioPlayerBinding

    companion object {
        const val ARG_PODCAST_ID = "podcast_id"
        const val ARG_PODCAST_EPISODE_ID = "episode_id"
        const val ARG_PODCAST_EPISODE = "episode"
        const val ARG_PODCAST_COVER_IMAGE_URL = "podcast_cover_image_url"
        const val ARG_PODCAST_NAME = "podcast_name"

        /**
         * The slug is stored under ARG_PODCAST_EPISODE_ID. onCreate accepts the intent if it has
         * either the slug or the parcelled episode, and this builder always supplies the slug.
         */
        fun podcastEpisodeIntent(
            context: Context,
            podcastId: String,
            podcastName: String?,
            podcastCoverUrl: String?,
            podcastEpisodeSlug: String,
            podcastEpisode: PodcastEpisode?
        ): Intent {
            val intent = Intent(context, PodcastEpisodeActivity::class.java)
            intent.putExtra(ARG_PODCAST_ID, podcastId)
            intent.putExtra(ARG_PODCAST_EPISODE_ID, podcastEpisodeSlug)
            intent.putExtra(ARG_PODCAST_NAME, podcastName)
            intent.putExtra(ARG_PODCAST_COVER_IMAGE_URL, podcastCoverUrl)
            // Left out when null, so getParcelable in onCreate returns null and the activity falls
            // back to the slug.
            if (podcastEpisode != null) {
                intent.putExtra(ARG_PODCAST_EPISODE, podcastEpisode)
            }
            return intent
        }

        /**
         * Builds the intent with podcastEpisodeIntent and starts it from the given context. Here
         * podcastName is non-null, unlike in the builder.
         */
        fun startPodcastEpisodeActivity(
            context: Context,
            podcastId: String,
            podcastName: String,
            podcastCoverUrl: String?,
            podcastEpisodeId: String,
            episode: PodcastEpisode?
        ) {
            context.startActivity(
                podcastEpisodeIntent(
                    context,
                    podcastId,
                    podcastName,
                    podcastCoverUrl,
                    podcastEpisodeId,
                    episode
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.updateStatusBarColor(this)

        val podcastId = intent.getStringExtra(ARG_PODCAST_ID)
        val podcastName = intent.getStringExtra(ARG_PODCAST_NAME)
        val podcastCoverImageUrl = intent.getStringExtra(ARG_PODCAST_COVER_IMAGE_URL)
        val episodeId = intent.getStringExtra(ARG_PODCAST_EPISODE_ID)
        // Null when the caller passed no episode, which leaves episodeId as the only way to
        // identify it.
        val episode = intent.extras?.getParcelable(ARG_PODCAST_EPISODE, PodcastEpisode::class.java)

        // && binds tighter than ||. The activity finishes if podcastId is missing, or if both
        // episode and episodeId are missing. For example, podcastId "p1" with episode null and
        // episodeId "ep-5" continues.
        if (podcastId == null || episode == null && episodeId == null) {
            finish()
            return
        }

        lifecycle.addObserver(loginLifecycleManager)

        binding = ActivityComposeAudioPlayerBinding.inflate(layoutInflater)
        binding.composeView.setContentWithKoin {
            // The parameters are positional, so their order must match what the view model
            // definition expects. A missing name or cover becomes "". The !! cannot throw, because
            // the check above guarantees episode is non-null whenever episodeId is null.
            val viewModel: PodcastEpisodeViewModel = koinViewModel {
                parametersOf(
                    podcastId,
                    podcastName.orEmpty(),
                    podcastCoverImageUrl.orEmpty(),
                    episodeId ?: episode!!.slug,
                    episode
                )
            }

            val state by viewModel.state.collectAsState()
            // Keyed on showMediaPlayer, so it runs on the first composition and then again only
            // when the flag changes.
            LaunchedEffect(state.showMediaPlayer) {
                if (state.showMediaPlayer) {
                    showAudioPlayer()
                } else {
                    hideAudioPlayer()
                }
            }

            // The screen gets the parcelled episode's guid, not the slug. When only a slug
            // arrived, it gets "" and a null episode.
            PodcastEpisodeScreen(
                podcastId = podcastId,
                episodeId = episode?.guid ?: "",
                episode = episode,
                onBackPressed = {
                    finish()
                },
                viewModel = viewModel
            )
        }

        // The audio player view is wired to the injected AudioPlayerViewModel and back-press
        // handling before the layout becomes the content view.
        binding.audioPlayer.apply {
            setupAudioPlayer(this@PodcastEpisodeActivity, audioPlayerViewModel)
            setupBackPressHandling(this@PodcastEpisodeActivity)
        }

        setContentView(binding.root)
    }

    private fun handleIntent(intent: Intent) {
        loginLifecycleManager.handleLogin(intent)
    }

    override fun startAuthorityActivity(
        authority: BaseAuthority?,
        redirectActivity: Class<out Activity?>?,
        requestCode: Int,
        redirectExtras: Bundle?
    ) {
        loginLifecycleManager.startAuthorityActivity(
            authority,
            redirectActivity,
            requestCode,
            redirectExtras
        )
    }

    override fun startOAuthActivity(uri: Uri) {
        loginLifecycleManager.startOAuthActivity(uri)
    }

    override fun setDialogIsOpen(isOpen: Boolean) {
        loginLifecycleManager.setDialogIsOpen(isOpen)
    }

    override fun showAudioPlayer() {
        binding.audioPlayer.animateAppear()
    }

    override fun hideAudioPlayer() {
        binding.audioPlayer.animateHide()
    }

    /**
     * A new intent is used only for login handling. setIntent is not called, so the intent still
     * returns the extras the activity was created with.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Registers this activity with the application as the current activity on every resume.
     */
    override fun onResume() {
        super.onResume()
        SyneniaReaderApplication.setCurrentActivity(this)
    }
}
