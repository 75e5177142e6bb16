package se.synenia.media.reader.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/** A store answer other than OK, as an error; responseCode is one of BillingClient.BillingResponseCode. */
class BillingResultException(val responseCode: Int, debugMessage: String) :
    Exception("Billing response $responseCode: $debugMessage")

/**
 * True only for OK. Every other code, ITEM_ALREADY_OWNED included, counts as a failure here.
 */
internal val BillingResult.isOK: Boolean
    get() = responseCode == BillingClient.BillingResponseCode.OK

internal fun BillingResult.asException() = BillingResultException(responseCode, debugMessage)
