/*
 * Reports one completed billing action to the analytics SDK. It reads the price and currency from
 * the product details and wraps them, with the order, country and action, in an
 * AndroidBillingClientProvider. That provider is then passed to
 * PelririxStats.dispatchBillingEvent. One-time purchases use the single purchase offer, while
 * subscriptions use the offer with the matching token and that offer's lowest-priced phase.
 */
package app.billing.events

import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction

/**
 * Dispatches SDK purchase/subscription analytics events.
 */
class PurchaseDispatcher(
    private val productDetails: ProductDetails?,
    private val orderId: String,
    private val country: String,
    private val action: BillingAction,
    private val offerToken: String
) {
    /**
     * Sends the billing event for the product; subscriptions use their cheapest pricing phase.
     */
    fun dispatchEvent() {
        // Nothing is sent if the product details are null, or if the action is neither Purchase
        // nor Subscription.
        productDetails?.let { product ->
            if (action is BillingAction.Purchase) {
                // A product without a one-time offer is still reported, with a price of 0 and a
                // blank currency.
                val inAppOffer = product.oneTimePurchaseOfferDetails
                val clientProvider = AndroidBillingClientProvider(
                    productId = product.productId,
                    orderId = orderId,
                    price = inAppOffer?.priceAmountMicros ?: 0L,
                    currency = inAppOffer?.priceCurrencyCode ?: "",
                    country = country,
                    billingAction = action
                )
                PelririxStats.dispatchBillingEvent(clientProvider)
            } else if (action is BillingAction.Subscription) {
                val offerDetails = product.subscriptionOfferDetails
                if (offerDetails != null) {
                    // Only the first offer whose token matches is used, and if no offer matches,
                    // no event is sent.
                    val offerDetail = offerDetails.firstOrNull {
                        it.offerToken == offerToken
                    }
                    offerDetail?.let {
                        // Prices are in micros, so a phase list of a trial at 0 and a monthly
                        // phase at 4990000 (4.99) picks the 0 phase.
                        val pricePhase = it.pricingPhases.pricingPhaseList.minBy { plan ->
                            plan.priceAmountMicros
                        }
                        val clientProvider =
                            AndroidBillingClientProvider(
                                productId = product.productId,
                                orderId = orderId,
                                price = pricePhase.priceAmountMicros,
                                currency = pricePhase.priceCurrencyCode,
                                country = country,
                                billingAction = action
                            )
                        PelririxStats.dispatchBillingEvent(clientProvider)
                    }
                }
            }
        }
    }
}
