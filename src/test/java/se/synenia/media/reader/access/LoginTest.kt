/*
 * Drives password and OAuth logins through the same calls a screen makes, using the StandInBackend
 * rule's repository and configuration, with HostActivity as the screen the login UI attaches to.
 * Password tests build the authority from the backend's auth module, call login with a callback
 * that records the outcome, then fill in and click the LoginModalDialog found on the host. OAuth
 * tests first rewrite the stored app configuration's auth section, then drive OAuthActivity with
 * the intent the host was asked to start for a result. The outcome field is the shared state: the
 * callback writes it and the tests poll it.
 */
package se.synenia.media.reader.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.dialog.LoginModalDialog
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.media.reader.screens.login.OAuthActivity
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.BareApplication
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.utils.Preferences

/** Login with user name and password, and with OAuth, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class LoginTest {
    /**
     * JUnit applies the rule around each test, so every test gets its own backend, which setUp
     * starts before the host activity exists.
     */
    @get:Rule
    val backend = StandInBackend()
    private lateinit var host: HostActivity
    /**
     * Stays null until the login callback fires; it then holds "success" or the name of the
     * FailureReason, so a test can wait on it and compare one string.
     */
    private var outcome: String? = null

    @Before
    fun setUp() {
        backend.startApp()
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /** Starts login as a screen does and returns the login dialog's view. */
    private fun startPasswordLogin(): View {
        // The authority is rebuilt from the backend's auth module on every start, so it follows
        // the configuration the test has set up.
        AuthorityFactory.updateAuthorityFromConfig(backend.repository.getAuthModule())
        AuthorityFactory.getAuthority().login(object : BaseAuthority.Callback {
            override fun success() { outcome = "success" }
            override fun failure(reason: BaseAuthority.FailureReason) { outcome = reason.name }
        })
        // Runs the main looper so the dialog's fragment is added to the host; without it the tag
        // lookup finds nothing and the cast fails.
        shadowOf(host.mainLooper).idle()
        val dialog = host.supportFragmentManager.findFragmentByTag(LoginModalDialog.getStaticDialogTag()) as LoginModalDialog
        return dialog.requireView()
    }

    /**
     * Extension on the dialog's root view, so each test reads as one line per field.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun logsInWithUsernameAndPassword() {
        val view = startPasswordLogin()
        view.type(R.id.username_input, "anna@example.com")
        view.type(R.id.password_input, "reader123")
        view.findViewById<Button>(R.id.login_button).performClick()
        // The click leads to the callback, so the test waits for outcome to be set before checking
        // it.
        waitFor { outcome != null }
        assertEquals("success", outcome)
        assertTrue(UserManager.isLoggedIn())
    }

    @Test
    fun aWrongPasswordShowsTheError() {
        val view = startPasswordLogin()
        view.type(R.id.username_input, "anna@example.com")
        view.type(R.id.password_input, "wrong")
        view.findViewById<Button>(R.id.login_button).performClick()
        val error = view.findViewById<TextView>(R.id.login_error_label)
        waitFor { error.visibility == View.VISIBLE }
        // A refused password leaves the dialog open and shows its message in the error label, with
        // the user still logged out.
        assertEquals(host.getString(R.string.login_failed_customer_number_or_email), error.text.toString())
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun atTheDeviceLimitTheUserIsAskedBeforeTheOldestDeviceIsSignedOut() {
        // Bo's one allowed device is in use elsewhere.
        backend.login("bo@example.com", "herald2024")
        // backend.login has taken the user's one device slot; the token that login left in
        // Preferences is overwritten so the dialog does its own login.
        Preferences.setPrenlyToken("")
        val view = startPasswordLogin()
        view.type(R.id.username_input, "bo@example.com")
        view.type(R.id.password_input, "herald2024")
        val button = view.findViewById<Button>(R.id.login_button)
        button.performClick()
        val error = view.findViewById<TextView>(R.id.login_error_label)
        waitFor { error.visibility == View.VISIBLE }
        // The first click is refused at the device limit, and the dialog shows the too-many-users
        // message instead of signing another device out.
        assertEquals(host.getString(R.string.login_failed_too_many_users), error.text.toString())
        assertFalse(UserManager.isLoggedIn())

        // The same button clicked again after that message is expected to log in, which needs the
        // oldest device to be signed out this time.
        button.performClick()
        waitFor { outcome != null }
        assertEquals("success", outcome)
    }

    @Test
    fun anEmptyFieldIsRefusedBeforeAnyRequest() {
        val view = startPasswordLogin()
        view.type(R.id.username_input, "anna@example.com")
        val password = view.findViewById<EditText>(R.id.password_input)
        // Focusing the password field and then leaving it empty is what marks the field as
        // invalid.
        password.requestFocus()
        view.findViewById<EditText>(R.id.username_input).requestFocus()
        assertFalse(view.findViewById<Button>(R.id.login_button).isEnabled)
        assertEquals(View.VISIBLE, view.findViewById<TextView>(R.id.password_error_label).visibility)
        // No callback ran, so the refusal happened in the dialog before any login request.
        assertEquals(null, outcome)
    }

    /** Starts an OAuth login as a screen does and returns the started OAuthActivity. */
    private fun startOAuthLogin(): ActivityController<OAuthActivity> {
        // The endpoint points at the backend's server and carries placeholders for client id,
        // redirect address and state.
        val endpoint = backend.server.baseUrl() +
            "/authorize?client_id={{OAUTH_CLIENT_ID}}&redirect_uri={{OAUTH_REDIRECT_URI}}&state={{OAUTH_STATE}}"
        // The app configuration names OAuth 2 with the provider's login page as a template.
        val stored = File(backend.context.filesDir, "app_config.json")
        val oauth2 = JSONObject().put("client_id", "reader-android").put("authorization_endpoint", endpoint)
        val auth = JSONObject().put("type", "oauth2_authorization_code").put("enabled", true).put("show_login", true)
            .put("config", JSONObject().put("oauth2", oauth2))
        // Only the auth section of the stored configuration is replaced; the rest is read back
        // from app_config.json and kept as it was.
        backend.storeConfiguration(JSONObject(stored.readText()).put("auth", auth).toString())
        AuthorityFactory.updateAuthorityFromConfig(backend.repository.getAuthModule())
        AuthorityFactory.getAuthority().login()
        // The screen starts OAuthActivity, which opens the provider's login page in a tab.
        return Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
    }

    @Test
    fun logsInAndOutWithOAuth() {
        // Subscribed before login starts, so the observer records every user-info value from
        // logged out to logged in.
        val userInfo = backend.repository.observeUserInfo().test()
        val oauth = startOAuthLogin()
        val page = shadowOf(oauth.get()).nextStartedActivity.data!!
        // The opened page address is expected to carry the configured client id in place of its
        // placeholder.
        assertEquals("reader-android", page.getQueryParameter("client_id"))
        // The provider sends the browser back to the app's redirect address with a code.
        val redirect = Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon()
            .appendQueryParameter("code", "code-anna")
            .appendQueryParameter("state", page.getQueryParameter("state"))
            .build()
        // Delivering the redirect as a new intent hands the code to OAuthActivity, which finishes
        // at once; the login itself goes on afterwards, hence the wait.
        oauth.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        assertTrue(oauth.get().isFinishing)
        waitFor { userInfo.values().lastOrNull()?.isLoggedIn == true }

        AuthorityFactory.getAuthority().logout()
        assertFalse(UserManager.isLoggedIn())
        // Logout is expected to take effect at once, both in UserManager and as the newest
        // user-info value.
        assertFalse(userInfo.values().last().isLoggedIn)
    }

    @Test
    fun backingOutOfTheOAuthScreenIsALoginError() {
        val oauth = startOAuthLogin()
        oauth.get().onBackPressedDispatcher.onBackPressed()
        val left = shadowOf(oauth.get())
        // Backing out gives RESULT_CANCELED, which the contract turns into an Error carrying that
        // code.
        assertEquals(OAuthActivity.LoginResult.Error(Activity.RESULT_CANCELED), OAuthActivity.LoginContract().parseResult(left.resultCode, left.resultIntent))
    }
}
