/*
 * Runs one OAuth browser round trip and reports it as an activity result. LoginContract starts the
 * activity with a request URI, and onCreate opens that URI in a Custom Tab. The server then
 * redirects back with a VIEW intent, which arrives in onCreate or onNewIntent. handleAuthRedirect
 * passes that intent to the authority and finishes the activity with a result code. onPause and
 * onResume treat a return to the activity with no redirect as an error. parseResult turns each
 * code into a LoginResult.
 */
package se.synenia.media.reader.screens.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import org.koin.android.ext.android.inject
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.web.showCustomTabs
import unnamed.Logger
import unnamed.SettingsStore

class OAuthActivity : ComponentActivity() {

    private val appVariantConfig by inject<SettingsStore>()

    /**
     * Remembers whether a Custom Tab was opened, so that a subsequent pause
     * can be attributed to it.
     */
    private var customTabRequested: Boolean = false
    /**
     * This flag is copied from customTabRequested in onPause. onResume reads it once and then
     * clears it.
     */
    private var wasPausedForCustomTabs: Boolean = false

    private fun finishWithGeneralErrorCode() {
        Logger.error("Returning result RESULT_CODE_ERROR_GENERAL ($RESULT_CODE_ERROR_GENERAL)")
        setResult(RESULT_CODE_ERROR_GENERAL)
        finish()
    }

    private fun finishWithNoBrowserErrorCode() {
        Logger.error("Returning result RESULT_CODE_ERROR_NO_BROWSER ($RESULT_CODE_ERROR_NO_BROWSER)")
        setResult(RESULT_CODE_ERROR_NO_BROWSER)
        finish()
    }

    private fun finishWithSuccessCode() {
        Logger.info("Returning result RESULT_CODE_SUCCESS ($RESULT_CODE_SUCCESS)")
        setResult(RESULT_CODE_SUCCESS)
        finish()
    }

    /**
     * Returns true only when the intent was a recognised redirect, and in that case the activity
     * has already been finished with a result. It returns false for a non-VIEW intent, a missing
     * URI, a missing last path segment or an unknown path. Example: a URI ending in
     * /login?code=abc&state=x has the last segment "login" and the code "abc", so the authority
     * gets the code and the result is success.
     */
    private fun handleAuthRedirect(intent: Intent): Boolean {
        Logger.debug("handleAuthRedirect intent: $intent")
        if (intent.action != Intent.ACTION_VIEW) return false;

        val uri = intent.data
        uri ?: return false

        val path = uri.lastPathSegment
        path ?: return false

        Logger.debug("handleAuthRedirect intent data: $uri")
        // Only the last path segment is compared, so any host or path prefix matches as long as it
        // ends in "login" or in the configured suffix.
        if (path == "login" || path == appVariantConfig.authRedirectLoginPathSuffix) {
            val code = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            // An empty code still counts as handled, so onCreate does not go on to open a Custom
            // Tab.
            if (code.isNullOrEmpty()) {
                Logger.error("Login redirect callback received but has null or empty code!")
                finishWithGeneralErrorCode()
            } else {
                AuthorityFactory.getAuthority().handleLoginCodeFromRedirect(code, state)
                finishWithSuccessCode()
            }
            return true
        }
        if (path == appVariantConfig.authRedirectLogoutPathSuffix) {
            AuthorityFactory.getAuthority().handleLogoutSuccessFromRedirect()
            finishWithSuccessCode()
            return true
        }
        if (path == "logout_error" || path == appVariantConfig.authRedirectLogoutErrorPathSuffix) {
            finishWithGeneralErrorCode()
            return true
        }

        return false
    }

    /**
     * Returns true only if the tab was opened. On failure the activity is already finishing with
     * an error code. The more specific ActivityNotFoundException is caught first, so a device with
     * no browser reports code 101 and any other failure reports 100.
     */
    private fun launchCustomTabIntent(uri: Uri): Boolean {
        return try {
            showCustomTabs(uri)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
            finishWithNoBrowserErrorCode()
            false
        } catch (e: Exception) {
            Logger.logException(e)
            finishWithGeneralErrorCode()
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation from saved state, neither a redirect is handled nor a tab opened, and
        // customTabRequested starts again as false.
        if (savedInstanceState == null) {
            if (!handleAuthRedirect(intent)) {
                val uriString = intent.getStringExtra(REQUEST_URI)
                val uri = Uri.parse(uriString)
                customTabRequested = launchCustomTabIntent(uri)
            }
        }
    }

    /**
     * This receives a redirect that arrives while the activity still exists. An intent that is not
     * recognised is ignored here.
     */
    override fun onNewIntent(intent: Intent) {
        handleAuthRedirect(intent)
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // customTabRequested is never reset, so after the tab has opened, every pause is treated
        // as a pause caused by the tab.
        wasPausedForCustomTabs = customTabRequested
    }

    // Resuming after a pause caused by the Custom Tab means the user left the tab without
    // a redirect arriving, so this is reported as an error. Also remembers the current activity.
    override fun onResume() {
        super.onResume()

        SyneniaReaderApplication.setCurrentActivity(this)

        if (wasPausedForCustomTabs) {
            // Custom tab was shown
            Logger.warn("Button back pressed in custom tab!")
            finishWithGeneralErrorCode()
        }

        // Clearing the flag means one pause can produce at most one error report.
        wasPausedForCustomTabs = false
    }

    sealed class LoginResult {
        data object Success : LoginResult()
        data class Error(val errorCode: Int) : LoginResult()
    }

    /**
     * The Uri travels as a string extra under REQUEST_URI, and onCreate reads it back under the
     * same key.
     */
    class LoginContract : ActivityResultContract<Uri, LoginResult>() {
        override fun createIntent(context: Context, input: Uri): Intent {
            return Intent(context, OAuthActivity::class.java)
                .apply {
                    putExtra(REQUEST_URI, input.toString())
                }
        }

        /**
         * Any code other than RESULT_OK becomes an Error that carries that code. This includes 100
         * for a general error, 101 for no browser, and RESULT_CANCELED.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): LoginResult {
            return when (resultCode) {
                RESULT_CODE_SUCCESS -> LoginResult.Success
                else -> LoginResult.Error(resultCode)
            }
        }
    }

    companion object {
        const val REQUEST_URI = "request_uri"

        /**
         * RESULT_CODE_SUCCESS is Activity.RESULT_OK, distinct from Activity.RESULT_CANCELED, so a
         * cancel from the system is reported as an error by parseResult.
         */
        const val RESULT_CODE_SUCCESS = Activity.RESULT_OK
        /**
         * These codes differ from RESULT_OK and RESULT_CANCELED, so the caller can tell a general
         * error, a missing browser and a system cancel apart.
         */
        const val RESULT_CODE_ERROR_GENERAL = 100
        const val RESULT_CODE_ERROR_NO_BROWSER = 101

    }

}
