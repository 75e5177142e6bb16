/*
 * Runs OAuth2 authorization code login and logout through AuthorizationHostActivity. Login and
 * logout URIs are rendered from Mustache templates in the auth config, filled with the URL-encoded
 * client id, redirect URIs, scope and a fresh random state. The state the rendered URI actually
 * carries is stored in stateValue. When the login redirect returns a code, the state is checked on
 * a background thread and the code is exchanged through the repository. This leads to
 * loginSuccess, or to loginFailure followed by logout. Errors are shown to the user as a snackbar.
 */
package se.synenia.media.reader.net.authorization

import android.content.Intent
import android.net.Uri

import java.io.StringReader
import java.io.StringWriter
import java.net.URLEncoder
import java.security.SecureRandom

import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.base.R
import se.synenia.media.reader.config.AppVariantConfigProvider
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.thread.Dispatch
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.prenly.domain.model.OAuth2AuthorizationCode

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import unnamed.SettingsStore
import unnamed.Logger as LogTree

class OAuthAuthority(private val auth: OAuth2AuthorizationCode) : BaseAuthority(auth) {
    private val appVariantConfig: SettingsStore = AppVariantConfigProvider.config
    /**
     * State from the last login or logout URI that was started; null when that URI had no state
     * parameter. It is compared against the state returned on the login redirect.
     */
    private var stateValue: String? = null

    private val redirectUriBase = "${appVariantConfig.authRedirectScheme}://" +
            appVariantConfig.authRedirectHost + appVariantConfig.authRedirectBasePath

    private val redirectUriLogin = redirectUriBase + "/" + appVariantConfig.authRedirectLoginPathSuffix

    /**
     * Moved to a background thread because loginWithRedirectCode calls the token exchange, which
     * returns its result directly.
     */
    override fun handleLoginCodeFromRedirect(authCode: String, stateValue: String?) {
        Dispatch.async.bg { loginWithRedirectCode(stateValue, authCode) }
    }

    fun loginActivityError() {
        loginFailure()
    }

    private fun compileTemplate(authorizationEndpointTemplate: String): Template {
        // A missing or null value renders as an empty string.
        return Mustache.compiler()
            .defaultValue("")
            .compile(StringReader(authorizationEndpointTemplate))
    }

    /**
     * Null when no external logout URL is configured, which logoutInternal treats as an immediate
     * logout success.
     */
    private fun createLogoutUriFromTemplate(authConfig: OAuth2AuthorizationCode.Config): Uri? {
        val externalLogoutUrl = authConfig.externalLogoutUrl ?: return null
        val logoutRedirectUri = redirectUriBase + "/" + appVariantConfig.authRedirectLogoutPathSuffix
        val logoutErrorRedirectUri = redirectUriBase + "/" + appVariantConfig.authRedirectLogoutErrorPathSuffix
        return createUriWithTemplate(
            externalLogoutUrl, mutableMapOf(
            "OAUTH_CLIENT_ID" to
                    URLEncoder.encode(authConfig.oauth2.clientId, "utf-8"),
            "OAUTH_LOGOUT_RETURN_URI" to URLEncoder.encode(logoutRedirectUri, "utf-8"),
            "OAUTH_LOGOUT_ERROR_URI" to URLEncoder.encode(logoutErrorRedirectUri, "utf-8"),
            "OAUTH_STATE" to URLEncoder.encode(generateStateValue(), "utf-8"),
        )
        )
    }

    private fun createUriWithTemplate(authorizationEndpointTemplate: String, queryParams: Map<String, String>): Uri {
        val template = compileTemplate(authorizationEndpointTemplate)
        val stringWriter = StringWriter()
        template.execute(queryParams, stringWriter)
        return Uri.parse(stringWriter.toString())
    }

    /**
     * 32 characters, each picked by SecureRandom from the 62 ASCII letters and digits.
     */
    private fun generateStateValue(): String {
        val allowedChars = ('a'..'z') + ('A'..'Z')
        val allAllowedChars = allowedChars + ('0'..'9')
        val random = SecureRandom()

        return (1..32)
            .map { random.nextInt(allAllowedChars.size) }
            .map(allAllowedChars::get)
            .joinToString("")
    }

    /**
     * Renders the login template with a new random state only to see whether it has a state query
     * parameter; the generated value itself is discarded.
     */
    private fun loginTemplateUsesState(): Boolean {
        val oAuth2Config = auth.config?.oauth2 ?: return false
        return createLoginUriFromTemplate(oAuth2Config).getQueryParameters("state").isNotEmpty()
    }

    private fun createLoginUriFromTemplate(oAuth2Config: OAuth2AuthorizationCode.Oauth2): Uri {
        return createUriWithTemplate(
            oAuth2Config.authorizationEndpoint, mutableMapOf(
            "OAUTH_CLIENT_ID" to URLEncoder.encode(oAuth2Config.clientId, "utf-8"),
            "OAUTH_REDIRECT_URI" to URLEncoder.encode(redirectUriLogin, "utf-8"),
            "OAUTH_SCOPE" to URLEncoder.encode(oAuth2Config.scope ?: "", "utf-8"),
            "OAUTH_STATE" to URLEncoder.encode(generateStateValue(), "utf-8"),
        )
        )
    }

    private fun loginWithRedirectCode(stateValue: String?, code: String) {
        try {
            val expectedState = this.stateValue
            // Rejects the redirect in two cases: a state was stored and the returned one differs
            // or is null, or none was stored but the template would send one. Rejection only shows
            // an error and calls neither loginFailure nor logout, so a pending login callback
            // stays set.
            if ((expectedState != null && stateValue != expectedState) ||
                (expectedState == null && loginTemplateUsesState())
            ) {
                displayErrorMessage(R.string.login_failed_general)
                return
            }

            // Passes the same redirect URI that was put in the authorization request.
            val exchangeResult = RepositoryFactory.obtainRepo().getTokenByAuthorizationCode(code, redirectUriLogin)
            if (exchangeResult.indicatesSuccess()) {
                loginSuccess()
            } else {
                displayErrorMessage(R.string.login_failed_general)
                loginFailure()
                logout()
            }
        } catch (e: Exception) {
            displayErrorMessage(R.string.login_failed_general)
            LogTree.warn()
            loginFailure()
            logout()
        }
    }

    override fun loginInternal() {
        val application = SyneniaReaderApplication.getInstance()
        try {
            // With no current activity nothing happens and no callback fires.
            val currentActivity = SyneniaReaderApplication.getCurrentActivity() ?: return
            if (auth.config != null) {
                // The cast throws if the current activity is not an AuthorizationHostActivity, and
                // the catch below turns that into loginFailure.
                val authedActivity = currentActivity as AuthorizationHostActivity
                val uri = createLoginUriFromTemplate(auth.config!!.oauth2)
                val queryParameters = uri.getQueryParameters("state")
                // Stores the state as it appears in the rendered URI, so a template without a
                // state parameter leaves null here.
                stateValue = queryParameters.firstOrNull()
                authedActivity.startOAuthActivity(uri)
            } else {
                val errText = application.getString(R.string.login_failed_general)
                SnackBarHelper.showSnackBar(errText)
                LogTree.error()
                loginFailure()
            }
        } catch (e : Exception) {
            val errText = application.getString(R.string.login_failed_general)
            SnackBarHelper.showSnackBar(errText)
            LogTree.warn()
            loginFailure()
        }
    }

    override fun logoutInternal() {
        val application = SyneniaReaderApplication.getInstance()
        // No branch in this method calls logoutFailure, so a pending logout callback stays set on
        // errors and when no activity exists.
        val currentActivity = SyneniaReaderApplication.getCurrentActivity() ?: return
        try {
            val config = auth.config
            if (config != null) {
                val uri = createLogoutUriFromTemplate(config)
                if (uri == null) {
                    logoutSuccess()
                    return
                }
                (currentActivity as AuthorizationHostActivity).run {
                    val queryParameters = uri.getQueryParameters("state")
                    // Overwrites the stored login state with the state of the logout request.
                    stateValue = queryParameters.firstOrNull()
                    startOAuthActivity(uri)
                }
            } else {
                LogTree.error()
                SnackBarHelper.showSnackBar(application.getString(R.string.logout_failed_general))
            }
        } catch (e: Exception) {
            LogTree.warn()
            SnackBarHelper.showSnackBar(application.getString(R.string.logout_failed_general))
        }
    }

    /**
     * Shows nothing when the application context is null.
     */
    private fun displayErrorMessage(errResourceId: Int) {
        SyneniaReaderApplication.getInstance().applicationContext?.let { context ->
            val errText = context.getString(errResourceId)
            SnackBarHelper.showSnackBar(errText)
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
