/*
 * Shows a podcast's details screen in Compose inside a layout that also holds an audio player
 * view. It hands every login, purchase and authorization request to a login lifecycle manager.
 * onCreate reads the parcelled arguments from the intent and finishes at once if they are missing.
 * Otherwise it builds the view model from those arguments and shows or hides the player whenever
 * the view state's showMediaPlayer flag changes. Both player toggles use the binding, so they
 * depend on onCreate having inflated it first.
 */
package se.synenia.media.reader.screens.podcastdetails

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
import se.synenia.media.reader.screens.podcastdetails.view.PodcastDetailsScreen
import se.synenia.media.reader.ui.util.setContentWithKoin
import se.synenia.media.reader.utils.updateStatusBarColor
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Product

class PodcastDetailsActivity : BaseFragmentActivity(), AuthorizationHostActivity, AudioPlayerHost {
    /**
     * Created along with the activity from its activityResultRegistry, and added as a lifecycle
     * observer in onCreate; all purchase and authorization calls below are forwarded to it.
     */
    private val loginLifecycleManager = LoginPurchaseLifecycleManager(
        this,
        this,
        activityResultRegistry,
    )

    override fun initiatePurchaseFlow(
        product: Product,
        message: String?,
        issueIdentifier: IssueIdentifier,
    ) {
        loginLifecycleManager.initiatePurchaseFlow(product, message, issueIdentifier)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.updateStatusBarColor(this)

        // A missing extra ends the activity before the observer or binding are set up, and the
        // return leaves onCreate early.
        val args = intent.getParcelableExtra<PodcastDetailsArgs>(ARG_PODCAST) ?: run {
            finish()
            return
        }

        lifecycle.addObserver(loginLifecycleManager)

        binding = ActivityComposeAudioPlayerBinding.inflate(layoutInflater)

        binding.composeView.setContentWithKoin {
            val viewModel = koinViewModel<PodcastDetailsViewModel>(
                parameters = { parametersOf(args) },
            )

            val viewState by viewModel.state.collectAsState()

            // Keyed on the flag, so the effect runs on first composition and again only when
            // showMediaPlayer changes value.
            LaunchedEffect(viewState.showMediaPlayer) {
                if (viewState.showMediaPlayer) {
                    showAudioPlayer()
                } else {
                    hideAudioPlayer()
                }
            }

            PodcastDetailsScreen(
                args,
                { finish() },
                viewModel,
            )
        }

        // The compose content is attached to the inflated binding before it becomes the window
        // content.
        setContentView(binding.root)

        // audioPlayerViewModel is injected lazily by Koin, so this is where it is first resolved.
        binding.audioPlayer.setupAudioPlayer(
            activity = this,
            viewmodel = audioPlayerViewModel,
        )

        binding.audioPlayer.setupBackPressHandling(
            activity = this,
        )
    }

    private fun handleIntent(intent: Intent) {
        loginLifecycleManager.handleLogin(intent)
    }

    /**
     * onNewIntent does not replace getIntent(), so the args read in onCreate stay those of the
     * first launch; the new intent only goes to the login manager.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-registers this activity with the application on every resume, so it is current again
        // after another activity was in front.
        SyneniaReaderApplication.setCurrentActivity(this)
    }

    override fun setDialogIsOpen(open: Boolean) {
        loginLifecycleManager.setDialogIsOpen(open)
    }

    override fun startAuthorityActivity(
        authority: BaseAuthority?,
        activityToStart: Class<out Activity>?,
        requestCode: Int,
        extras: Bundle?,
    ) {
        loginLifecycleManager.startAuthorityActivity(
            authority,
            activityToStart,
            requestCode,
            extras,
        )
    }

    override fun startOAuthActivity(uri: Uri) {
        loginLifecycleManager.startOAuthActivity(uri)
    }

    /**
     * Assigned in onCreate; reading it earlier, or after onCreate returned early for missing args,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityComposeAudioPlayerBinding

    private val audioPlayerViewModel: AudioPlayerViewModel by inject()

    override fun showAudioPlayer() {
        binding.audioPlayer.animateAppear()
    }

    override fun hideAudioPlayer() {
        binding.audioPlayer.animateHide()
    }

    companion object {
        const val ARG_PODCAST = "podcast"

        /**
         * Builds args from the slug alone, so title, publication, description and imageUrl are
         * empty and hasLoaded is false.
         */
        fun podcastDetailsIntent(
            context: Context,
            podcastSlug: String,
        ): Intent {
            return Intent(context, PodcastDetailsActivity::class.java).apply {
                putExtra(
                    ARG_PODCAST,
                    PodcastDetailsArgs(
                        slug = podcastSlug,
                    ),
                )
            }
        }

        fun startPodcastDetailsActivity(
            context: Context,
            podcastSlug: String,
        ) {
            context.startActivity(
                podcastDetailsIntent(context, podcastSlug),
            )
        }

        /**
         * Passes caller-supplied args unchanged, so hasLoaded is true when the caller already
         * filled all four display strings.
         */
        fun podcastDetailsIntent(
            context: Context,
            args: PodcastDetailsArgs,
        ): Intent {
            return Intent(context, PodcastDetailsActivity::class.java).apply {
                putExtra(
                    ARG_PODCAST,
                    args,
                )
            }
        }

        fun startPodcastDetailsActivity(
            context: Context,
            args: PodcastDetailsArgs,
        ) {
            context.startActivity(
                podcastDetailsIntent(context, args),
            )
        }
    }
}
