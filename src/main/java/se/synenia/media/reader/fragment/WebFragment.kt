/*
 * Shows a configured web page in a WebView inside a start-page tab, with an optional top bar that
 * works as a back navigator and an optional JavaScript bridge. The properties come from the
 * arguments set by newInstance. onViewCreated binds the view and sets up the bar and the WebView,
 * and onResume loads the start URL with headers whenever fragmentLoaded is false. loadUrl waits
 * until the fragment is resumed and queues URLs while a page is loading; each page start then
 * loads the next queued URL. onPageFinished fades out the progress bar, runs a one-shot pending
 * action and refreshes the back arrow, and scroll offsets are forwarded to a listener only while
 * resumed.
 */
package se.synenia.media.reader.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

import se.synenia.media.reader.R
import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.databinding.FragmentWebBinding
import se.synenia.media.reader.dialog.SubscriptionModalDialog
import se.synenia.media.reader.event.UserTokenUpdatedEvent
import se.synenia.media.reader.screens.startpage.ReselectableTab
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter
import se.synenia.media.reader.screens.startpage.model.TabPage
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.CustomTabUtil
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.web.InterceptWebChromeClient
import se.synenia.media.reader.web.JavascriptBridge
import se.synenia.media.reader.web.flushAsync
import se.synenia.media.reader.web.handleIntentUri
import se.synenia.media.reader.web.openNonBrowserApp

import timber.log.Timber

class WebFragment : TopBarLabelFragment(R.layout.fragment_web), ReselectableTab {

    companion object {
        /**
         * Bundle key for the properties parcelable; resolveProperties reads it back with the same
         * key.
         */
        private const val ARG_PROPERTIES = "ARG_PROPERTIES"

        /**
         * Properties that display about:blank with no top bar, no bridge and no extra headers.
         */
        val PROPERTIES_EMPTY = TabPage.CustomTabProperties(
            showBrowserNavigator = false,
            enableJsBridge = false,
            extraHttpHeaders = emptyList(),
            url = "about:blank",
        )

        /**
         * Stores the label and properties in the arguments; a fragment created any other way
         * throws on first access to properties.
         */
        @JvmStatic
        fun newInstance(
            fragmentLabel: String? = null,
            properties: TabPage.CustomTabProperties
        ): WebFragment {
            val fragment = WebFragment()
            fragment.arguments = bundleOf(
                ARG_EXTRA_LABEL to fragmentLabel,
                ARG_PROPERTIES to properties
            )
            return fragment
        }

        /**
         * Same as the overload above, with a null label.
         */
        @JvmStatic
        fun newInstance(
            properties: TabPage.CustomTabProperties,
        ): WebFragment {
            return newInstance(null, properties)
        }
    }

    private val sslConfigurationProvider: PrenlySSLConfigurationProvider by inject()

    /**
     * Both values are resolved on first access without synchronization; navIcon needs an attached
     * context and properties needs the arguments bundle.
     */
    private val navIcon: Drawable? by lazy(LazyThreadSafetyMode.NONE) { this@WebFragment.resolveNavIcon() }
    private val properties: TabPage.CustomTabProperties by lazy(LazyThreadSafetyMode.NONE) { this@WebFragment.resolveProperties() }


    /**
     * True once the start URL has been loaded into the current WebView; onDestroyView and a token
     * update without a bridge set it back to false so the next onResume reloads.
     */
    private var fragmentLoaded = false
    private var javascriptBridge: JavascriptBridge? = null
    /**
     * Passed to the bridge through createSetupParameters; the tag lookup means repeated alerts
     * show at most one subscription dialog at a time.
     */
    private val jsBridgeNavController = object : JavascriptBridge.NavigationController {
        override fun showSubscriptionRequiredAlert() {
            if (parentFragmentManager.findFragmentByTag(SubscriptionModalDialog.TAG) == null) {
                SubscriptionModalDialog.newInstance()
                    .show(parentFragmentManager, SubscriptionModalDialog.TAG)
            }
        }

        override fun showConsentDialog() {
            ConsentManagementModuleHolder.displayCmpSettingsDialog(requireActivity())
        }
    }

    /**
     * Non-null only between onViewCreated and onDestroyView, so every user returns or skips when
     * it is null.
     */
    private var viewBinding: FragmentWebBinding? = null
    private var onStarPageFragmentContentScrolled: StartPageAdapter.OnStarPageFragmentContentScrolled? =
        null
    /**
     * Kept as a single instance so the same object that was added can later be removed from the
     * tree observer.
     */
    private val onScrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener { onContentScrolled() }
    /**
     * Set by onPageStarted or loadUrlInternal and cleared by onPageFinished; while it is true,
     * loadUrlInternal queues instead of loading.
     */
    private var loadingInProgress = false
    /**
     * FIFO of URLs waiting for a load to start, drained one per onPageStarted.
     */
    private val nextURLs: ArrayDeque<String> = ArrayDeque()
    private val userManager: UserManager by inject()
    /**
     * Set by onReselected and run at most once, at the next onPageFinished.
     */
    private var pendingPageFinishedAction: Runnable? = null

    /**
     * Reads the action bar's up indicator from the theme and recycles the typed array before
     * returning; the result is null when the style defines none.
     */
    private fun resolveNavIcon(): Drawable? {
        val array =
            requireContext().obtainStyledAttributes(null, androidx.appcompat.R.styleable.ActionBar, androidx.appcompat.R.attr.actionBarStyle, 0)

        val drawable = array.getDrawable(androidx.appcompat.R.styleable.ActionBar_homeAsUpIndicator)
        array.recycle()
        return drawable
    }

    private fun WebFragment.resolveProperties() : TabPage.CustomTabProperties {
        return BundleCompat.getParcelable(requireArguments(), ARG_PROPERTIES, TabPage.CustomTabProperties::class.java)
            ?: throw IllegalArgumentException("Use `newInstance` to provide arguments to WebFragment")
    }

    private fun setupTopBar(binding: FragmentWebBinding) {
        val showNavigation = properties.showBrowserNavigator

        binding.topBar.isVisible = showNavigation

        if (showNavigation) {
            navIcon?.setTint(binding.titleLabel.textColors.defaultColor)
            binding.titleLabel.text = getFragmentLabel(se.synenia.media.reader.base.R.string.tab_title_custom)
            binding.topBar.setBackgroundColor(Preferences.getTopbarColor(context))
            binding.titleLabel.setTextColor(Preferences.getTopbarTextColor(context))
            binding.topBar.setNavigationOnClickListener(this::onTopBarNavigationClick)
        }
    }

    private fun onTopBarNavigationClick(@Suppress("UNUSED_PARAMETER") v: View) {
        requireActivity().onBackPressed()
    }

    /**
     * Reports only while resumed, so a tab that is not in front does not drive the shared scroll
     * listener.
     */
    private fun onContentScrolled() {
        val binding = viewBinding ?: return

        val verticalOffset: Int = binding.webView.scrollY

        if (isResumed) {
            onStarPageFragmentContentScrolled?.onScrolled(verticalOffset)
        }
    }

    private fun clearWebViewHistory(webView: WebView) {
        webView.clearHistory()
    }

    private fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            /** @return Whether overriding was done. */
            private fun WebView.interceptLoad(uri: Uri): Boolean {
                // Returns true when either handler accepts the URI, which tells the WebView not to
                // load it itself.
                var intercepted = handleIntentUri(uri)
                if (!intercepted) {
                    intercepted = context.openNonBrowserApp(uri)
                }
                return intercepted
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingInProgress = true
                // Each start loads one queued URL, and that load's own start takes the next; with
                // a queue [a, b], a start loads a, a's start loads b, and b's start finds the
                // queue empty.
                val urlToLoad = if (nextURLs.isEmpty()) null else nextURLs.removeFirst()
                if (urlToLoad != null) {
                    view.loadUrl(urlToLoad)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A request without a URL returns false, so the WebView loads it normally.
                return request.url?.let { view.interceptLoad(it) } ?: false
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // The deprecated string overload is still called on older platform versions and
                // follows the same path.
                return url?.let { view.interceptLoad(Uri.parse(url)) } ?: false
            }


            override fun onPageFinished(viewFinish: WebView, url: String) {
                super.onPageFinished(viewFinish, url)
                loadingInProgress = false

                // Fades the bar out over 150 ms and then sets it to GONE.
                viewBinding?.let { nonNullViewBinding ->
                    nonNullViewBinding.progressBar.animate()
                        .setDuration(150L)
                        .alpha(0f)
                        .withEndAction { hideProgressBar(nonNullViewBinding) }
                }

                // runCatching swallows any exception from the action, and clearing it afterwards
                // makes it run only once.
                pendingPageFinishedAction?.let {
                    runCatching { it.run() }
                }
                pendingPageFinishedAction = null

                // The load may have changed the back history, so the arrow is recomputed.
                viewBinding?.let { updateTopBarNavIcon(it) }
            }

            @android.annotation.SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Only untrusted-issuer errors are checked against the configured certificate
                // chain, and the load proceeds only when that check returns true; every other case
                // reaches the superclass, whose default cancels the load.
                if (error.primaryError == SslError.SSL_UNTRUSTED) {
                    val issuedBy = error.certificate.issuedBy.dName
                    Timber.w("Untrusted certificate issued by %s", issuedBy)

                    if (sslConfigurationProvider.sslData?.validateSslCertificateChain(error.certificate) == true) {
                        handler.proceed()
                        return
                    }
                } else {
                    val failingUrl = error.url
                    val primaryError = error.primaryError
                    Timber.e("SSL error %d for %s", primaryError, failingUrl)
                }
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    private fun hideProgressBar(binding: FragmentWebBinding) {
        binding.progressBar.visibility = View.GONE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(binding: FragmentWebBinding) {
        binding.webView.also {
            setupWebViewClient(it)
            it.webChromeClient = InterceptWebChromeClient(requireActivity())
        }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.setSupportMultipleWindows(true)

        if (properties.enableJsBridge) {
            // The bridge is resolved through Koin once per view and released in onDestroyView.
            javascriptBridge = get<JavascriptBridge> {
                createSetupParameters(binding)
            }
        } else {
            Timber.d("No JavaScript bridge for %s", properties.url)
        }
    }

    /**
     * Koin hands these values to the definition positionally, so the order URL, WebView,
     * controller has to match what the bridge definition expects.
     */
    private fun createSetupParameters(binding: FragmentWebBinding): ParametersHolder {
        return parametersOf(
            properties.url,
            binding.webView,
            jsBridgeNavController
        )
    }

    private fun updateTopBarNavIcon(binding: FragmentWebBinding) {
        // Only show a back-arrow if there is actual history to go back to.
        if (binding.topBar.isVisible) {
            // Skipped when the bar is hidden; otherwise the arrow is shown only while the WebView
            // can go back.
            binding.topBar.navigationIcon = if (binding.webView.canGoBack()) navIcon else null
        }
    }

    /**
     * Returns true only if it navigated back; it returns false when there is no view or no
     * history.
     */
    fun goBack(): Boolean =
        viewBinding?.webView?.let {
            if (it.canGoBack()) {
                it.goBack()
                true
            } else {
                false
            }
        } ?: false

    fun loadUrl(url: String) {
        // Before RESUMED, a one-shot observer removes itself on the first onResume and then loads,
        // so each call loads exactly once.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            loadUrlInternal(url)
        } else {
            val lifecycleListener = object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                    owner.lifecycle.removeObserver(this)
                    loadUrlInternal(url)
                }
            }
            lifecycle.addObserver(lifecycleListener)
        }
    }

    private fun loadUrlInternal(url: String) {
        val binding = viewBinding ?: return
        // A null originalUrl means nothing has loaded yet, so the URL is queued and loaded when
        // the start page begins loading; without a view the URL is dropped.
        if (binding.webView.originalUrl != null && !loadingInProgress) {
            binding.webView.loadUrl(url)
            loadingInProgress = true
        } else {
            nextURLs.add(url)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewBinding = null
        // A recreated view has a fresh WebView, so the start URL must be loaded again.
        fragmentLoaded = false
        // Releases the bridge bound to the destroyed WebView; setupWebView creates a new one for
        // the next view.
        javascriptBridge?.release()
        javascriptBridge = null
    }

    fun onEventMainThread(event: UserTokenUpdatedEvent?) {
        // Only bridge-less tabs reload on a token change; the reload itself happens at the next
        // onResume.
        if (!properties.enableJsBridge) {
            // inform the fragment that it has to reload the page
            fragmentLoaded = false
        }
    }

    override fun onReselected() {
        val webView = viewBinding?.webView ?: return

        // We want to go back to the beginning of the tab if there is any history.
        val history = webView.copyBackForwardList()
        // With four entries and the current page last, goBackOrForward(-3) returns to the first
        // entry, then the original URL is loaded again with fresh headers and the history is
        // cleared once that load finishes, which hides the back arrow.
        if (history.size > 1 && webView.canGoBack()) {
            webView.goBackOrForward(1 - history.size)

            // The history is cleared once the reload below has finished loading.
            pendingPageFinishedAction = Runnable { clearWebViewHistory(webView) }

            // Reload the tab's original URL.
            webView.loadUrl(
               properties.url,
               CustomTabUtil.createHeaders(userManager, properties.extraHttpHeaders)
            )
        } else {
            // Otherwise only scroll back to the top.
            if (webView.scrollY > 0 || webView.scrollX > 0) {
                // Without history, reselecting only scrolls to the top, and only if the page is
                // not already there.
                webView.scrollTo(0, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Loads the start URL once per token change or view creation, not on every resume; the
        // flag is cleared when the view is destroyed.
        if (!fragmentLoaded) {
            // Clears the cache including disk files before loading with headers built from the
            // user manager; the flag is set even when there is no view.
            viewBinding?.let { nonNullableBinding ->
                nonNullableBinding.webView.clearCache(true)
                nonNullableBinding.webView.loadUrl(
                    properties.url,
                    CustomTabUtil.createHeaders(userManager, properties.extraHttpHeaders)
                )
            }
            fragmentLoaded = true
        }
    }

    override fun onStop() {
        val cookieManager = CookieManager.getInstance()
        // Cookies are flushed every time the fragment stops.
        cookieManager.flushAsync()
        super.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The binding is stored before setup so that WebView callbacks started during setup can
        // find it.
        val binding = FragmentWebBinding.bind(view).also { viewBinding = it }

        setupTopBar(binding)
        setupWebView(binding)

        // The window's observer is only reachable while attached; by onDestroyView the view has
        // left the window, so the listener is removed when it detaches.
        binding.webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)

            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener)
        })
    }

    /**
     * Passing null stops scroll reporting.
     */
    fun setOnContentScrolledListener(onStarPageFragmentContentScrolled: StartPageAdapter.OnStarPageFragmentContentScrolled?) {
        this.onStarPageFragmentContentScrolled = onStarPageFragmentContentScrolled
    }

}
