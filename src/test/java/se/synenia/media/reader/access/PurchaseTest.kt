package se.synenia.media.reader.access

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.billing.BillingManager
import se.synenia.media.reader.billing.BillingResultException
import se.synenia.media.reader.billing.InitiatePurchaseFlowFunction
import se.synenia.media.reader.billing.exception.PurchaseValidationException
import se.synenia.media.reader.dialog.LoginModalDialog
import se.synenia.media.reader.dialog.PurchaseModalDialog
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.media.reader.BareApplication
import se.synenia.media.reader.screens.waitFor

/** Buying and access with no store present (as under Robolectric), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class PurchaseTest {
    @get:Rule
    val backend = StandInBackend()
    /**
     * The issue every test buys or opens, under title id 1.
     */
    private val issue = IssueIdentifier(1, "mp-2024-06-14")

    @Before
    fun setUp() = backend.startApp()

    /** What the store would answer for a one-time product; only a test makes one. */
    private fun singleIssueProduct(): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"single_issue","type":"inapp","title":"Single issue","name":"Single issue",
                "description":"","oneTimePurchaseOfferDetails":{"priceAmountMicros":29000000,"priceCurrencyCode":"SEK","formattedPrice":"29 kr"}}""")

    /**
     * Either code can report an absent billing service, so both are accepted; any other code fails
     * the assertions that use it.
     */
    private fun BillingResultException.unavailable() =
        responseCode == BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingResponseCode.SERVICE_UNAVAILABLE

    @Test
    fun buyingAnIssueReportsTheStoreUnavailable() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // test() subscribes at once and records the outcome, so the assertions below can check the
        // error after the flow ends.
        val flow = BillingManager.instance.initiatePurchaseFlow(host, issue, singleIssueProduct(), null).test()
        // Each await waits at most one millisecond and returns whether the flow has ended, so
        // waitFor polls it instead of blocking.
        waitFor { flow.await(1, TimeUnit.MILLISECONDS) }
        flow.assertError { it is BillingResultException && it.unavailable() }
        // The flow is over, so the screens may offer a purchase again.
        waitFor { !BillingManager.instance.isPurchaseInProgress }
    }

    @Test
    fun outstandingPurchasesAtStartFindTheStoreUnavailable() {
        // Runs with no purchase flow started, as at the app's start; asking for owned purchases
        // still needs the store, so the same unavailable codes are expected.
        val outstanding = BillingManager.instance.processOutstandingPurchases().test()
        waitFor { outstanding.await(1, TimeUnit.MILLISECONDS) }
        outstanding.assertError { it is BillingResultException && it.unavailable() }
    }

    @Test
    fun aPurchaseTheBackendDoesNotValidateStaysUnacknowledged() {
        // A purchased order that is not acknowledged, built from its JSON with an empty signature,
        // for the same product as the other tests.
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"com.example.reader","productId":"single_issue","purchaseTime":1,
                "purchaseState":0,"purchaseToken":"token-1","acknowledged":false}""", ""
        )
        // Applies the step straight to the purchase, so no store flow runs first and the backend's
        // validation is the first thing it reaches.
        val step = InitiatePurchaseFlowFunction(singleIssueProduct(), issue, BillingManager.instance).apply(purchase).test()
        waitFor { step.await(1, TimeUnit.MILLISECONDS) }
        // Consuming it would have asked the (absent) store and failed with a store error instead.
        step.assertError { it is PurchaseValidationException && it.cause is HttpError.PurchaseValidationFailedError }
    }

    @Test
    fun aLockedIssueOffersLoginOrPurchase() {
        AuthorityFactory.updateAuthorityFromConfig(backend.repository.getAuthModule())
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The empty callback ignores the dialog's result; show adds the dialog through the host's
        // fragment manager under TAG.
        PurchaseModalDialog.newInstance(issue, null, "Morning Post 14 June 2024") {}.show(host)
        waitFor { host.supportFragmentManager.findFragmentByTag(PurchaseModalDialog.TAG) != null }
        val view = (host.supportFragmentManager.findFragmentByTag(PurchaseModalDialog.TAG) as PurchaseModalDialog).requireView()
        val message = view.findViewById<TextView>(R.id.message_label)
        // The buttons are checked only after the message has become the store-unavailable string.
        waitFor { message.text.toString() == host.getString(R.string.purchase_store_unavailable) }

        val login = view.findViewById<Button>(R.id.login_button)
        assertEquals(View.VISIBLE, login.visibility)
        // The login button hands over to the login dialog, which is found by its static tag.
        login.performClick()
        waitFor { host.supportFragmentManager.findFragmentByTag(LoginModalDialog.getStaticDialogTag()) != null }
        assertNotNull(host.supportFragmentManager.findFragmentByTag(LoginModalDialog.getStaticDialogTag()))
    }
}
