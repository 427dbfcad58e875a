/*
 * Reports a completed purchase to PelririxStats by building an AndroidBillingClientProvider from
 * the product details, order ID, country and action. For a one-time purchase the price comes from
 * the one-time offer, and for a subscription it comes from the offer whose token matches
 * offerToken. Nothing is sent when productDetails is null or the action is neither kind.
 */
package app.billing.purchase

import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction

/**
 *
 * @param productDetails: 4 cases must be handled
 *  - (BillingAction.Purchase && details.oneTimePurchaseOfferDetails == null)
 *  - (BillingAction.Purchase && details.oneTimePurchaseOfferDetails != null)
 *  - (BillingAction.Subscription && details.subscriptionOfferDetails == null)
 *  - (BillingAction.Subscription && details.subscriptionOfferDetails != null)
 */
internal class PurchaseEventReporter(
    private val productDetails: ProductDetails?,
    private val orderId: String,
    private val country: String,
    private val action: BillingAction,
    private val offerToken: String
) {
    fun reportPurchase() {
        val details = productDetails ?: return
        if (action is BillingAction.Purchase) {
            // A missing one-time offer does not stop the event; it is still sent, with a price of
            // 0 micros and an empty currency code.
            val oneTimePurchaseOfferDetails = details.oneTimePurchaseOfferDetails
            PelririxStats.dispatchBillingEvent(
                AndroidBillingClientProvider(
                    details.productId,
                    orderId,
                    oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L,
                    oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "",
                    country,
                    action
                )
            )
        } else if (action is BillingAction.Subscription) {
            // A subscription is reported only if offer details exist and some offer's token equals
            // offerToken; the first such offer is used.
            details.subscriptionOfferDetails?.also { subscriptionOfferDetails ->
                val offerDetail = subscriptionOfferDetails.firstOrNull {
                    it.offerToken == offerToken
                }
                offerDetail?.let {
                    // For example, of phases priced 0 and 4990000 micros, the 0 phase is reported
                    // together with its own currency code.
                    val pricePhases = it.pricingPhases
                    // cheapest pricing phase of the matching offer
                    pricePhases.pricingPhaseList.minBy {
                        it.priceAmountMicros
                    }.let { pricePhase ->
                        PelririxStats.dispatchBillingEvent(
                            AndroidBillingClientProvider(
                                details.productId,
                                orderId,
                                pricePhase.priceAmountMicros,
                                pricePhase.priceCurrencyCode,
                                country,
                                action
                            )
                        )
                    }
                }
            }
        }
    }
}
