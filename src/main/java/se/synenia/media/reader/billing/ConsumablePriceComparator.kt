/*
 * Orders product details by their one-time purchase price in micros, ascending or descending; a
 * product without that price sorts last either way.
 */
package se.synenia.media.reader.billing

import java.util.Comparator

import com.android.billingclient.api.ProductDetails

class ConsumablePriceComparator(private val ascending: Boolean) : Comparator<ProductDetails> {
    /**
     * Example: descending uses MIN for a missing price, and the reversed compare of 100 against
     * MIN puts the missing one after 100.
     */
    private val missingValue: Long = if (ascending) Long.MAX_VALUE else Long.MIN_VALUE

    override fun compare(p1: ProductDetails?, p2: ProductDetails?): Int {
        val p1Price = p1?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: missingValue
        val p2Price = p2?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: missingValue

        return if (ascending) p1Price.compareTo(p2Price) else p2Price.compareTo(p1Price)
    }
}
