package se.synenia.media.reader.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.text.TextUtils
import android.util.SparseArray
import se.synenia.media.reader.base.generic.extension.toBundle
import se.synenia.media.reader.utils.Preferences
import unnamed.ActivityOptionsFactory
import unnamed.BrowserSession
import unnamed.ColorSchemeParams
import unnamed.ColorSchemeValues
import unnamed.CustomTabsBuilder
import unnamed.IntentWithOptions
import unnamed.LanguageHelper
import unnamed.Logger
import unnamed.ShareIdentityHelper

/**
 * Preferred Custom Tabs providers, checked in this order when several installed browsers support
 * the service.
 */
private const val STABLE_PACKAGE = "com.android.chrome"
private const val BETA_PACKAGE = "com.chrome.beta"
private const val DEV_PACKAGE = "com.chrome.dev"
private const val LOCAL_PACKAGE = "com.google.android.apps.chrome"

/**
 * Disabled components are included in the query, then filtered by isEnabled, so the flag alone
 * never decides the result.
 */
private const val MATCH_DISABLED_COMPONENTS = PackageManager.MATCH_DISABLED_COMPONENTS

typealias CustomTabsConfigurator = CustomTabsBuilder.() -> Unit

/**
 * OR with Color.BLACK forces the alpha byte to 0xFF, so a translucent top bar color still gives an
 * opaque toolbar.
 */
fun defaultConfigurator(context: Context): CustomTabsConfigurator = {
    val colorValues = ColorSchemeValues(1)
    colorValues.toolbarColor = Color.BLACK or Preferences.getTopbarColor(context)
    val colorScheme = ColorSchemeParams(
        colorValues.toolbarColor as Int?, colorValues.secondaryToolbarColor as Int?,
        colorValues.navigationBarColor as Int?, colorValues.navigationBarDividerColor as Int?
    )
    defaultColorScheme = colorScheme.toBundle()
    if (colorSchemeParams == null) {
        // The builder may start with no color-scheme array, so it is created before the scheme for
        // key 1 is stored.
        colorSchemeParams = SparseArray()
    }
    colorSchemeParams.put(1, colorScheme.toBundle())
    intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)
    intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
}

/**
 * Adding a configurator to itself returns it unchanged instead of running the same block twice.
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
    // Binding is only tried when a supporting package exists; otherwise the tab is launched at
    // once without warmup.
    val support = getCustomTabsSupport()

    val packageName = support.supportingPackage
    val connectionCallback = CustomTabsConnectionCallback(this, uri, support, headers, configurator)
    var willBind = false
    if (packageName != null) {
        connectionCallback.setApplicationContext(applicationContext)
        val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
        // An empty package name leaves the service intent implicit rather than naming a package.
        if (!TextUtils.isEmpty(packageName)) {
            serviceIntent.setPackage(packageName)
        }
        willBind = bindService(
            serviceIntent, connectionCallback,
            Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY
        )
    }

    // When binding succeeds, the connection callback launches the tab, so launching here too would
    // open it twice.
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
    // Only http and https URIs, in any case, open in a tab; any other scheme is logged and
    // dropped.
    if (uri.scheme?.startsWith("http", ignoreCase = true) == true) {
        val builder = CustomTabsBuilder(session).apply(configurator)
        val intent = builder.intent

        // A null session binder is written when none is set, so the extra is always present on the
        // intent.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            intent.putExtras(
                Bundle().apply {
                    putBinder("android.support.customtabs.extra.SESSION", null)
                }
            )
        }
        intent.putExtra(
            "android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS",
            builder.instantAppsEnabled
        )

        builder.colorSchemeValues.apply {
            intent.putExtras(
                ColorSchemeParams(
                    toolbarColor as Int?, secondaryToolbarColor as Int?,
                    navigationBarColor as Int?, navigationBarDividerColor as Int?
                ).toBundle()
            )
        }
        builder.defaultColorScheme?.let { intent.putExtras(it) }
        builder.colorSchemeParams?.let {
            intent.putExtras(
                Bundle().apply {
                    putSparseParcelableArray("androidx.browser.customtabs.extra.COLOR_SCHEME_PARAMS", it)
                }
            )
        }
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val languageHeaderValue = LanguageHelper.acceptLanguage()
            if (!TextUtils.isEmpty(languageHeaderValue)) {
                // Headers already on the intent are kept; Accept-Language is added only if absent.
                val languageBundle = if (intent.hasExtra(Browser.EXTRA_HEADERS))
                    intent.getBundleExtra(Browser.EXTRA_HEADERS)!!
                else
                    Bundle()

                if (!languageBundle.containsKey("Accept-Language")) {
                    languageBundle.putString("Accept-Language", languageHeaderValue)
                    intent.putExtra(Browser.EXTRA_HEADERS, languageBundle)
                }
            }
        }
        // From API 34 the caller identity is explicitly not shared with the browser, creating
        // activity options if needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (builder.activityOptions == null) {
                builder.activityOptions = ActivityOptionsFactory.create()
            }
            ShareIdentityHelper.setShareIdentity(builder.activityOptions, false)
        }
        val options = builder.activityOptions?.toBundle()
        val intentWithOptions = IntentWithOptions(intent, options)

        // The Custom Tabs provider is preferred; the first installed browser is the fallback, and
        // with neither the intent stays implicit.
        val browserPackage = (support ?: context.getCustomTabsSupport())
            .let { it.supportingPackage ?: it.browserPackage }

        browserPackage?.let { (intentWithOptions.intent as Intent).setPackage(it) }

        // Caller headers replace the whole header bundle, including any Accept-Language added
        // above.
        headers?.let {
            (intentWithOptions.intent as Intent).putExtra(Browser.EXTRA_HEADERS, it.toBundle())
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            (intentWithOptions.intent as Intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        (intentWithOptions.intent as Intent).data = uri
        context.startActivity(intentWithOptions.intent as Intent, intentWithOptions.options as Bundle?)
    } else {
        uri.toString()
        Logger.i()
    }
}

private fun checkCustomTabsSupport(pm: PackageManager, packageName: String, flags: Int) =
    pm.resolveService(
        Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName),
        flags
    ) != null

fun Context.getCustomTabsSupport(): CustomTabsSupport {
    val httpsIntent = Intent(Intent.ACTION_VIEW, Uri.fromParts("https", "", null))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    val installedBrowsers = packageManager.queryIntentActivities(
        httpsIntent,
        MATCH_DISABLED_COMPONENTS
    )
        .mapNotNull { it.activityInfo }
        .filter { it.isEnabled }
        .mapNotNull { it.packageName }
    // The first enabled browser in resolver order, kept as the fallback package.
    val browserPackage = installedBrowsers.firstOrNull()

    // With no browser at all both fields are null.
    if (installedBrowsers.isEmpty()) {
        Logger.i()
        return CustomTabsSupport(null, null)
    }

    val supportingBrowsers = installedBrowsers.filter {
        checkCustomTabsSupport(packageManager, it, MATCH_DISABLED_COMPONENTS)
    }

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
            // None of the preferred packages, so the first supporting browser in resolver order is
            // used.
            CustomTabsSupport(supportingBrowsers[0], browserPackage)
        }
    }
}
