/*
 * Pairs a product's details with the offer token used to launch its purchase.
 */
package com.pelririx.android.billing

import com.android.billingclient.api.ProductDetails

data class BillingLaunchInfo(
    val productDetails: ProductDetails,
    val offerToken: String
)
