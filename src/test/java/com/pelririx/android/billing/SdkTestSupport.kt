package com.pelririx.android.billing

import androidx.lifecycle.ProcessLifecycleOwner
import app.billing.support.BillingStateHolder
import billing.PurchaseHandler
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/** The SDK's objects outlive a test in Robolectric's sandbox: each test starts from nothing. */
fun resetSdk() {
    PelririxBillingStats.isInitialized = false
    BillingStateHolder.lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
    BillingStateHolder.lifecycleObserver = null
    BillingStateHolder.billingHelper = null
    PurchaseHandler.billingClient = null
    PurchaseHandler.launchInfos = emptyList()
    listOf(PelririxStats.dispatchedEvents, PelririxStats.billingEvents, PelririxStats.firebaseEvents,
        StatsUtils.events, StatsUtils.subEvents, StatsUtils.iapOrderIds, StatsUtils.canceledOrderIds)
        .forEach { it.clear() }
}

/** Waits for work that the SDK hands to a coroutine on Dispatchers.IO. */
fun awaitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
        Thread.sleep(10)
    }
}
