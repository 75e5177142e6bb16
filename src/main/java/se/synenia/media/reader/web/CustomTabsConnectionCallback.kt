package se.synenia.media.reader.web

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.annotation.MainThread
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A CustomTabsConnection callback to be used with [CustomTabsClient.bindCustomTabsService] bundled
 * together with an [uri].
 **/
@MainThread
internal class CustomTabsConnectionCallback(
    /**
     * Needed for connecting to a CustomTabsClient and to launch an intent that opens a Chrome Custom Tab
     **/
    context: Context,

    /**
     * The uri to be opened with the custom tab.
     * */
    private val uri: Uri,

    /**
     * What package and client to try and bind to.
     */
    private val support: CustomTabsSupport,

    /**
     * Sent as request headers when launching the web url, if set.
     * */
    private val headers: Map<String, String>? = null,

    /**
     * Configures the custom tabs intent; defaults to [defaultConfigurator].
     */
    private val configurator: CustomTabsIntent.Builder.() -> Unit = defaultConfigurator(context),
) : CustomTabsServiceConnection(), DefaultLifecycleObserver {

    private val sessionId: Int = 1001
    private val isBound: AtomicBoolean = AtomicBoolean(false)
    private val contextRef = WeakReference(context)

    /**
     * Observing the owner lets onStop unbind the service if the tab never launches.
     */
    init {
        // If the context is a lifecycle owner, listen to it
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    /**
     * Opens [uri] in a custom tab, using [session] if given, then releases the connection.
     * */
    fun launchIntent(session: CustomTabsSession? = null) {
        // Pass the custom session to the intent builder!
        contextRef.get()?.let { showCustomTabsInternal(it, uri, headers, session, support, configurator) }
        // The connection is single use: after launching, it unbinds and drops the context, so a
        // later launch opens nothing.
        release()
    }

    // Stop observing and unbind once the owner stops
    override fun onStop(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        release()
    }

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        // Set before launching so the release inside launchIntent sees it and unbinds.
        isBound.set(true)

        // 1. Warm up the browser
        client.warmup(0L)

        val sessionId = sessionId

        // 2. Prefer a session with an id, fall back to one without
        var finalSession = client.newSession(null, sessionId)
        if (finalSession == null) {
            finalSession = client.newSession(null)
        }

        // Hint the browser that the uri is about to be opened
        finalSession?.let {
            // Prefetch hint only; if there is no session the tab still opens.
            it.mayLaunchUrl(uri, null, null)
        }

        // 3. Launch the tab with the session, if any
        launchIntent(session = finalSession)
    }

    override fun onCreate(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onResume(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {}

    override fun onServiceDisconnected(name: ComponentName?) {
        logD { "onServiceDisconnected: $name" }
        release()
    }

    /**
     * Unbinds from the service if still bound and drops the context reference.
     * */
    fun release() {
        // Ensure we only unbind once
        val wasConnected = isBound.getAndSet(false)

        if (wasConnected) {
            contextRef.get()?.let { activeContext ->
                activeContext.unbindService(this)
            }
        }
        // Cleared whether or not it was bound, so a later launchIntent on this instance does
        // nothing.
        contextRef.clear()
    }
}
