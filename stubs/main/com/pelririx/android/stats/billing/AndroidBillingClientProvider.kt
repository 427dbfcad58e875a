/*
 * Stand-in for the maker's stats SDK billing types, which no registry serves: the billing event
 * data that PelririxStats.dispatchBillingEvent records.
 */
package com.pelririx.android.stats.billing

sealed class BillingAction {
    object Purchase : BillingAction()
    object Subscription : BillingAction()
}

data class AndroidBillingClientProvider(
    val productId: String,
    val orderId: String,
    val price: Long,
    val currency: String,
    val country: String,
    val billingAction: BillingAction
)
