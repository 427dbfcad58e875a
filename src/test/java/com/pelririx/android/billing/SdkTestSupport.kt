/*
 * Shared helpers for the Robolectric tests and the example. resetSdk undoes the process-wide state
 * that the SDK objects and the stubs keep between tests. awaitUntil and idleMainLooper wait for
 * work on another thread or on the main looper, and the rest give the billing prefs, dispatched
 * event data and Play JSON fixtures. SUBSCRIPTION and IN_APP go to PlayBillingStandIn.addProduct,
 * and purchase() builds the JSON that addPurchase and deliverPurchase take. Tests call resetSdk in
 * @Before, ahead of any other setup.
 */
package com.pelririx.android.billing

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import app.billing.BillingManager
import app.billing.lifecycle.BillingProcessUtils
import app.billing.support.BillingStateHolder
import billing.PurchaseHandler
import com.android.billingclient.api.PlayBillingStandIn
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The SDK's objects outlive a test in Robolectric's sandbox: each test starts from nothing. */
fun resetSdk() {
    PelririxBillingStats.isInitialized = false
    // The observer is removed before its reference is dropped: ProcessLifecycleOwner exists once
    // per process, so an observer left registered would react to the next test's lifecycle events.
    BillingStateHolder.lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
    BillingStateHolder.lifecycleObserver = null
    BillingStateHolder.billingHelper = null
    PurchaseHandler.billingClient = null
    PurchaseHandler.launchInfos = emptyList()
    BillingManager.billingClient = null
    BillingManager.launchInfos = emptyList()
    BillingProcessUtils.preferences = null
    PlayBillingStandIn.reset()
    listOf(PelririxStats.dispatchedEvents, PelririxStats.billingEvents, PelririxStats.firebaseEvents,
        StatsUtils.events, StatsUtils.subEvents, StatsUtils.iapOrderIds, StatsUtils.canceledOrderIds)
        .forEach { it.clear() }
}

/** Waits for work that the SDK hands to a coroutine on Dispatchers.IO. */
fun awaitUntil(condition: () -> Boolean) {
    // Five seconds from now; once the deadline passes with the condition still false, check throws
    // IllegalStateException with that message.
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
        // Polls every 10 ms; the condition is checked once before any sleep, so a condition that
        // is already true returns at once.
        Thread.sleep(10)
    }
}

/** Runs what waits on the main looper, such as Play's setup result. */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The file in which the tests read the billing country and the last fetch time, under the keys the
 * SDK writes.
 */
fun billingPrefs(context: Context) = context.getSharedPreferences("pelririx_billing_pref", Context.MODE_PRIVATE)

/** The JSON object under [key] in a dispatched event's data. */
fun PelririxStats.eventData(name: String, key: String): List<JSONObject> =
    dispatchedEvents.filter { it.name == name }.map { JSONObject(it.data!!).getJSONObject(key) }

/**
 * 60 × 60 × 1000 milliseconds.
 */
const val HOUR = 3_600_000L

/** A subscription with a trial offer (0 then 4.99) and a base offer (4.99). */
const val SUBSCRIPTION = """{"productId":"premium","type":"subs","title":"Premium","name":"Premium",
"description":"","skuDetailsToken":"t","subscriptionOfferDetails":[
{"offerIdToken":"trial-offer","basePlanId":"monthly","offerTags":[],"pricingPhases":[
{"priceAmountMicros":4990000,"priceCurrencyCode":"EUR","formattedPrice":"4.99","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0},
{"priceAmountMicros":0,"priceCurrencyCode":"EUR","formattedPrice":"0","billingPeriod":"P1W","recurrenceMode":2,"billingCycleCount":1}]},
{"offerIdToken":"base-offer","basePlanId":"monthly","offerTags":[],"pricingPhases":[
{"priceAmountMicros":4990000,"priceCurrencyCode":"EUR","formattedPrice":"4.99","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}"""

/**
 * Prices here and in SUBSCRIPTION are in micros, millionths of the currency unit; this product has
 * no subscription offers, only a one-time 1990000, which is 1.99 EUR.
 */
const val IN_APP = """{"productId":"coins","type":"inapp","title":"Coins","name":"Coins","description":"",
"skuDetailsToken":"t","oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"EUR","formattedPrice":"1.99"}}"""

/**
 * The purchase token is derived from the order id, so each purchase gets its own; StatsUtils reads
 * an order id ending in "..N" as renewal N.
 */
fun purchase(productId: String, orderId: String) = """{"orderId":"$orderId","packageName":"org.robolectric.default",
"productId":"$productId","purchaseTime":1,"purchaseState":0,"purchaseToken":"token-$orderId","acknowledged":true}"""
