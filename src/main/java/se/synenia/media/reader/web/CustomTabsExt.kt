/*
 * Opens http and https links in a Custom Tab, choosing which installed browser receives the intent
 * and letting builder lambdas set the tab's options. getCustomTabsSupport finds the browsers that
 * handle https and ranks those that offer the Custom Tabs service. The warm-up path uses that
 * result to try binding the service first. showCustomTabsInternal uses it to pin the intent's
 * package.
 */
package se.synenia.media.reader.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Browser
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import se.synenia.media.reader.base.generic.extension.toBundle
import se.synenia.media.reader.utils.Preferences
import androidx.browser.customtabs.CustomTabsIntent.Builder as CustomTabsBuilder
import androidx.browser.customtabs.CustomTabsSession as BrowserSession
import unnamed.Logger

/**
 * getCustomTabsSupport checks for these supporting packages in this order, then falls back to the
 * first supporting browser it found.
 */
private const val STABLE_PACKAGE = "com.android.chrome"
private const val BETA_PACKAGE = "com.chrome.beta"
private const val DEV_PACKAGE = "com.chrome.dev"
private const val LOCAL_PACKAGE = "com.google.android.apps.chrome"

private const val MATCH_DISABLED_COMPONENTS = PackageManager.MATCH_DISABLED_COMPONENTS

typealias CustomTabsConfigurator = CustomTabsBuilder.() -> Unit

/**
 * ORing with opaque black forces full alpha on the stored colour, so 0x00336699 becomes 0xFF336699
 * and the toolbar cannot turn transparent; the same scheme is set as the default and for light
 * mode.
 */
fun defaultConfigurator(context: Context): CustomTabsConfigurator = {
    val colorScheme = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(Color.BLACK or Preferences.getTopbarColor(context))
        .build()
    setDefaultColorSchemeParams(colorScheme)
    setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorScheme)
    setUrlBarHidingEnabled(true)
    setShowTitle(true)
}

/**
 * Adding a configurator to itself returns it unchanged, so its settings are not applied twice;
 * otherwise the result runs this one and then second on the same builder.
 */
operator fun CustomTabsConfigurator.plus(second: CustomTabsConfigurator): CustomTabsConfigurator =
    if (this === second) {
        this
    } else {
        { combineConfigurators(this@plus, second, this) }
    }

private fun combineConfigurators(first: CustomTabsConfigurator, second: CustomTabsConfigurator, builder: CustomTabsBuilder) {
    first(builder)
    second(builder)
}

@JvmOverloads
fun Context.showCustomTabs(
    uri: Uri,
    configurator: CustomTabsConfigurator = defaultConfigurator(this),
) = showCustomTabsInternal(this, uri, configurator = configurator)

@JvmOverloads
fun Context.showCustomTabsWithWarmup(
    uri: Uri,
    headers: Map<String, String>? = null,
    configurator: CustomTabsConfigurator = defaultConfigurator(context = this)
) {
    val support = getCustomTabsSupport()

    val packageName = support.supportingPackage
    val connectionCallback = CustomTabsConnectionCallback(this, uri, support, headers, configurator)
    // Binding is tried only when some browser offers the Custom Tabs service; if binding is
    // accepted, the work is left to the connection callback, and if there is no such browser or
    // binding fails, launchIntent is called at once.
    var willBind = false
    if (packageName != null) {
        willBind = CustomTabsClient.bindCustomTabsService(this, packageName, connectionCallback)
    }

    if (willBind) {
        return
    } else {
        connectionCallback.launchIntent()
    }
}

internal fun showCustomTabsInternal(
    context: Context,
    uri: Uri,
    headers: Map<String, String>? = null,
    session: BrowserSession? = null,
    support: CustomTabsSupport? = null,
    configurator: CustomTabsConfigurator = defaultConfigurator(context)
) {
    // Only schemes that begin with http in any case pass, such as HTTPS; anything else is logged
    // and not opened.
    if (uri.scheme?.startsWith("http", ignoreCase = true) == true) {
        // The built intent carries the session, the colours, the device language as the
        // Accept-Language header and, from API 34, does not share the caller identity.
        val builder = CustomTabsBuilder(session).apply(configurator)
        val intentWithOptions = builder.build()
        val intent = intentWithOptions.intent

        // A supporting browser is preferred, then any browser; if both are null the package stays
        // unset and the system resolves the intent.
        val browserPackage = (support ?: context.getCustomTabsSupport())
            .let { it.supportingPackage ?: it.browserPackage }

        browserPackage?.let { intent.setPackage(it) }

        headers?.let {
            intent.putExtra(Browser.EXTRA_HEADERS, it.toBundle())
        }
        // Starting an activity from a non-Activity context needs a new task, otherwise
        // startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        intent.data = uri
        context.startActivity(intent, intentWithOptions.startAnimationBundle)
    } else {
        Logger.info(uri.toString())
    }
}

/**
 * True when the package declares a Custom Tabs service that the package manager can resolve with
 * these flags.
 */
private fun checkCustomTabsSupport(pm: PackageManager, packageName: String, flags: Int) =
    pm.resolveService(
        Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName),
        flags
    ) != null

fun Context.getCustomTabsSupport(): CustomTabsSupport {
    val httpsIntent = Intent(Intent.ACTION_VIEW, Uri.fromParts("https", "", null))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    // The query includes disabled components and isEnabled then drops them; a package with several
    // matching activities appears more than once.
    val installedBrowsers = packageManager.queryIntentActivities(
        httpsIntent,
        MATCH_DISABLED_COMPONENTS
    )
        .mapNotNull { it.activityInfo }
        .filter { it.isEnabled }
        .mapNotNull { it.packageName }
    val browserPackage = installedBrowsers.firstOrNull()

    if (installedBrowsers.isEmpty()) {
        Logger.info()
        return CustomTabsSupport(null, null)
    }

    val supportingBrowsers = installedBrowsers.filter {
        checkCustomTabsSupport(packageManager, it, MATCH_DISABLED_COMPONENTS)
    }

    // For example, with browsers [a, b] where only b offers the service, the result is (b, a).
    return when {
        supportingBrowsers.isEmpty() -> {
            CustomTabsSupport(null, browserPackage)
        }

        supportingBrowsers.contains(STABLE_PACKAGE) -> {
            CustomTabsSupport(STABLE_PACKAGE, browserPackage)
        }

        supportingBrowsers.contains(BETA_PACKAGE) -> {
            CustomTabsSupport(BETA_PACKAGE, browserPackage)
        }

        supportingBrowsers.contains(DEV_PACKAGE) -> {
            CustomTabsSupport(DEV_PACKAGE, browserPackage)
        }

        supportingBrowsers.contains(LOCAL_PACKAGE) -> {
            CustomTabsSupport(LOCAL_PACKAGE, browserPackage)
        }

        else -> {
            CustomTabsSupport(supportingBrowsers[0], browserPackage)
        }
    }
}
