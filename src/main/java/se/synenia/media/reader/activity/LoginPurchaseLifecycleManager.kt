/*
 * Ties login and in-app purchase handling to an activity's lifecycle. onCreate registers two
 * result launchers with the given registry: one for the OAuth login contract and one for an
 * authority's own activity. startOAuthActivity and startAuthorityActivity launch them, and the
 * results come back through handleOAuthLoginResult and handleCustomAuthResult. Purchases run
 * through the shared BillingManager: outstanding ones are processed on every start, new ones open
 * the bought issue, and the manager is released on destroy. handleLogin separately parses redirect
 * view intents for the current authority, and both launchers are lateinit, so launching before
 * onCreate fails.
 */
package se.synenia.media.reader.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import autodispose2.AutoDispose
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject
import se.synenia.media.reader.base.R
import se.synenia.media.reader.billing.BillingManager
import se.synenia.media.reader.billing.exception.PurchaseValidationException
import se.synenia.media.reader.billing.model.PurchaseResult
import se.synenia.media.reader.dialog.AuthorizationHostActivity
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.net.authorization.BaseAuthority
import se.synenia.media.reader.net.authorization.OAuthAuthority
import se.synenia.media.reader.screens.login.OAuthActivity
import se.synenia.media.reader.screens.login.OAuthActivity.LoginResult
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Product
import unnamed.Logger
import unnamed.SettingsStore

/**
 * Lifecycle observer used to register callbacks (like the activity result launcher)
 * when the owner is created.
 *
 * Handles subscribing to in app purchases start of purchase flow.
 */
class LoginPurchaseLifecycleManager(private val lifecycleOwner: LifecycleOwner, private val context: Activity, private val registry: ActivityResultRegistry) : DefaultLifecycleObserver, AuthorizationHostActivity {
    /**
     * Resolved lazily from Koin through the activity; it supplies the variant-specific redirect
     * path suffixes that handleLogin compares against.
     */
    private val appVariantConfig: SettingsStore by context.inject() //get from Koin

    /**
     * Assigned only in onCreate; calling startOAuthActivity earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oAuthLogin: ActivityResultLauncher<Uri>

    /**
     * Filled by startAuthorityActivity, keyed by request code; putting the same code again
     * replaces the earlier authority.
     */
    private val authorityRequests = SparseArray<BaseAuthority>()
    /**
     * Assigned only in onCreate, like oAuthLogin, so startAuthorityActivity must not run before
     * it.
     */
    private lateinit var customAuthActivityContract: ActivityResultLauncher<Intent>

    /**
     * Register an [ActivityResultLauncher] that calls the auth callback on result.
     * This will only deal with the intent for starting the external activity.
     */
    private fun registerForCustomAuthActivityContract(owner: LifecycleOwner): ActivityResultLauncher<Intent> =
        registry.register(
            CUSTOM_AUTH_LOGIN_REGISTER_KEY,
            owner,
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleCustomAuthResult(result)
        }

    /**
     * Handles the result from the active account's authority.
     */
    private fun handleCustomAuthResult(result: ActivityResult) {
        // Request code 0 is always passed, whatever code startAuthorityActivity was given,
        // together with the activity's result code and data intent.
        Logger.warn()
        // Resolved at result time, so the authority that receives the result is whichever one
        // AuthorityFactory returns then.
        AuthorityFactory.getAuthority()
            .onResult(0, result.resultCode, result.data)
    }

    /**
     * Register an [ActivityResultLauncher] that calls the method on result.
     */
    private fun registerForOAuthActivityContract(owner: LifecycleOwner): ActivityResultLauncher<Uri> =
        registry.register(
            OAUTH_LOGIN_REGISTER_KEY,
            owner,
            OAuthActivity.LoginContract()
        ) { result ->
            handleOAuthLoginResult(result)
        }

    /**
     * ActivityResultRegistry requires registration with an owner before it reaches STARTED, which
     * is why this happens in onCreate; the fixed keys let a result delivered after recreation
     * reach the newly registered callback.
     */
    override fun onCreate(owner: LifecycleOwner) {
        oAuthLogin = registerForOAuthActivityContract(owner)
        customAuthActivityContract = registerForCustomAuthActivityContract(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Runs on every start. Because the scope provider is built from the owner without an
        // explicit event, subscribing in onStart means disposal at ON_STOP.
        val outstandingPurchases = BillingManager.instance.processOutstandingPurchases()
        // Disposed by the lifecycle of the owner given to the constructor
        outstandingPurchases.to(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(lifecycleOwner)))
            .subscribe({
                // Success is only logged; nothing is shown to the user.
                logOutstandingPurchasesStart()
            }, {
                // Failures are logged and otherwise swallowed.
                Logger.logException(it)
            })
    }

    private fun logOutstandingPurchasesStart() {
        Logger.debug()
    }

    override fun initiatePurchaseFlow(
        product: Product,
        offerToken: String?,
        issueIdentifier: IssueIdentifier
    ) {
        // The activity is passed because the billing flow is launched from it.
        val purchaseFlow = BillingManager.instance.initiatePurchaseFlow(context, issueIdentifier, product, offerToken)
        // Observed on the main thread and disposed when the owner stops
        val purchaseFlowOnMain = purchaseFlow.observeOn(AndroidSchedulers.mainThread())
        // Disposal at ON_STOP drops a result that arrives after the activity stops, so the issue
        // is not opened in that case.
        val untilStop = AutoDispose.autoDisposable<PurchaseResult>(AndroidLifecycleScopeProvider.from(lifecycleOwner.lifecycle, Lifecycle.Event.ON_STOP))
        purchaseFlowOnMain.to(untilStop)
            .subscribe({ purchaseResult: PurchaseResult ->
                Logger.debug(purchaseResult)
                // Uses the identifier carried by the result, not the issueIdentifier argument, to
                // open the bought issue.
                IssueDownloadService
                    .forIssue(purchaseResult.issueIdentifier)
                    .open();
            }, { t: Throwable ->
                Logger.error(product.productId, t)
                // Only validation failures reach the user; other purchase errors are only logged.
                if (t is PurchaseValidationException) {
                    SnackBarHelper.showSnackBar(context.getString(R.string.an_error_occurred))
                }
            })
    }

    override fun startAuthorityActivity(
        authority: BaseAuthority?,
        c: Class<out Activity?>?,
        requestCode: Int,
        extras: Bundle?
    ) {
        // Stored before launching so the authority is already recorded for that request code when
        // the result returns.
        authorityRequests.put(requestCode, authority)

        // Builds an explicit intent for class c; replaceExtras with a null bundle leaves the
        // intent without extras.
        val intent = Intent(context, c).apply {
            replaceExtras(extras)
        }
        // The result comes back through handleCustomAuthResult.
        customAuthActivityContract.launch(intent)
    }

    override fun startOAuthActivity(uri: Uri) {
        // LoginContract turns the result into a LoginResult, which is handled by
        // handleOAuthLoginResult.
        oAuthLogin.launch(uri)
    }

    /**
     * Dialog state is not tracked by this host.
     */
    override fun setDialogIsOpen(isOpen: Boolean) {
        // not needed
    }

    /**
     * Handles the result from [startOAuthActivity] by reporting login errors to the user
     * and to the OAuth authority.
     */
    private fun handleOAuthLoginResult(result: LoginResult) {
        // A successful login is only logged; the authority is not notified here.
        if (result is LoginResult.Success) {
            Logger.warn()
        } else if (result is LoginResult.Error) {
            Logger.info(result.errorCode)

            // Only codes 100 and 101 show a message; any other error code shows nothing but still
            // reaches the authority below.
            when (result.errorCode) {
                100 -> {
                    SnackBarHelper.showSnackBar(context.getString(R.string.login_failed_general))
                }
                101 -> {
                    SnackBarHelper.showSnackBar(context.getString(R.string.login_failed_no_browser))
                }
                else -> {
                }
            }
            // The as? cast gives null for authorities that are not OAuthAuthority, and then no
            // call is made.
            var authority = AuthorityFactory.getAuthority() as? OAuthAuthority
            authority?.loginActivityError()
        }
    }

    /**
     * Returns true for every ACTION_VIEW intent, even when the URI has no data or an unknown last
     * segment, and false otherwise. For example, a URI ending in /login?code=abc&state=xyz calls
     * handleLoginCodeFromRedirect("abc", "xyz"), and the same path with no code shows the general
     * login failure.
     */
    fun handleLogin(intent: Intent): Boolean {
        if (Intent.ACTION_VIEW == intent.action) {
            intent.data?.let { uri ->
                uri.lastPathSegment?.let { lastPathSegment: String ->
                    if (lastPathSegment == "login" || lastPathSegment == appVariantConfig.authRedirectLoginPathSuffix ) {
                        val code = uri.getQueryParameter("code")
                        val state = uri.getQueryParameter("state")
                        if (!code.isNullOrEmpty()) {
                            AuthorityFactory.getAuthority().handleLoginCodeFromRedirect(code, state)
                        } else {
                            SnackBarHelper.showSnackBar(context.getString(R.string.login_failed_general))
                        }
                    } else if (lastPathSegment == appVariantConfig.authRedirectLogoutPathSuffix) {
                        // The logout success path comes only from the variant config and has no
                        // fixed literal.
                        AuthorityFactory.getAuthority().handleLogoutSuccessFromRedirect()
                    } else if (lastPathSegment == "logout_error" || lastPathSegment == appVariantConfig.authRedirectLogoutErrorPathSuffix) {
                        // Segments matching none of these branches are ignored silently.
                        SnackBarHelper.showSnackBar(context.getString(R.string.logout_failed_general))
                    }
                }
            }
            return true;
        }
        return false;
    }

    override fun onResume(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onStop(owner: LifecycleOwner) {}
    /**
     * Pairs with the BillingManager use in onStart and initiatePurchaseFlow; it runs once, when
     * the owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        BillingManager.instance.release()
    }

    companion object {
        /**
         * Key to use when creating an [ActivityResultLauncher] for the [OAuthActivity]
         * login contract.
         */
        const val OAUTH_LOGIN_REGISTER_KEY = "oAuth_login_register_entry"

        /**
         * Key to use when creating an [ActivityResultLauncher] for an intent that starts
         * an authority's own activity.
         */
        const val CUSTOM_AUTH_LOGIN_REGISTER_KEY = "custom_Auth_login_register_entry"
    }

}
