/*
 * Runs the unique polling work once through WorkManager's test driver and checks three things. The
 * work reports the current purchase even though the last fetch is stamped as just now. The
 * periodic work is back to ENQUEUED afterward. Stopping a BillingPollWorker ends PurchaseHandler's
 * Play connection. setUp installs the test WorkManager before initialise enqueues the work.
 */
package com.pelririx.android.billing.workers

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import billing.PurchaseHandler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayBillingStandIn
import com.pelririx.android.billing.PelririxBillingStats
import com.pelririx.android.billing.SUBSCRIPTION
import com.pelririx.android.billing.billingPrefs
import com.pelririx.android.billing.eventData
import com.pelririx.android.billing.idleMainLooper
import com.pelririx.android.billing.purchase
import com.pelririx.android.billing.resetSdk
import com.pelririx.android.stats.PelririxStats
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingPollWorkerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun pollWorkForcesARefreshAndStaysOneEnqueuedWorkAndStoppingEndsTheConnection() {
        PlayBillingStandIn.addProduct(SUBSCRIPTION)
        PlayBillingStandIn.addPurchase(ProductType.SUBS, purchase("premium", "GPA.1111-2222-3333-44444"))
        PelririxBillingStats.initialise(app)
        // A fetch stamped now is not due on connect, so the purchase-current event below shows
        // that the work forces a refresh.
        billingPrefs(app).edit().putLong("last_fetched_purchases", System.currentTimeMillis()).commit()
        val workManager = WorkManager.getInstance(app)
        val id = workManager.getWorkInfosForUniqueWork("quick_billing_polling").get().single().id

        // With both delays marked met, the periodic work runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setInitialDelayMet(id)
            setPeriodDelayMet(id)
        }
        // Runs the setup result that the work's connect posted on the main looper.
        idleMainLooper()

        assertEquals("premium", PelririxStats.eventData("purchase-current", "purchase-current").single()
            .getJSONObject("purchase").getString("productId"))
        val work = workManager.getWorkInfosForUniqueWork("quick_billing_polling").get().single()
        // A periodic work returns to ENQUEUED after a run rather than SUCCEEDED, and single()
        // shows that no second work was added under the name.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // A separate worker built outside WorkManager; stopping it is expected to close the client
        // PurchaseHandler holds.
        TestListenableWorkerBuilder.from(app, BillingPollWorker::class.java).build().stop(WorkInfo.STOP_REASON_CANCELLED_BY_APP)
        assertEquals(BillingClient.ConnectionState.CLOSED, PurchaseHandler.billingClient!!.connectionState)
    }
}
