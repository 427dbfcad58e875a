/*
 * Tests PelririxBillingStats, the entry object, in four cases: initialise in the main process,
 * initialise in a secondary process, the paywall events and the launch infos. setUp also installs
 * a test WorkManager because initialise enqueues the unique polling work. The last test calls the
 * stored lifecycle observer's onStart by hand instead of starting an activity. So the connection,
 * and with it the handling of launch infos, exists only from that call on.
 */
package com.pelririx.android.billing

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.billing.support.BillingStateHolder
import billing.PurchaseHandler
import com.android.billingclient.api.PlayBillingStandIn
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.exceptions.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class PelririxBillingStatsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test
    fun initialiseInTheMainProcessObservesTheAppAndSchedulesPolling() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Counted before initialise because ProcessLifecycleOwner's registry is process-wide and
        // may already hold observers; initialise is expected to add exactly one.
        val observers = lifecycle.observerCount

        PelririxBillingStats.initialise(app)

        assertTrue(PelririxBillingStats.isInitialized)
        assertNotNull(BillingStateHolder.billingHelper)
        assertEquals(observers + 1, lifecycle.observerCount)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quick_billing_polling").get()
        // A periodic work rests in ENQUEUED between its runs.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun initialiseInAnotherProcessReturnsEarlyAndDispatchThrows() {
        // A secondary process's name is the package name with a ":Paywall" suffix; initialise is
        // expected to skip its setup there.
        ShadowApplication.setProcessName("${app.packageName}:Paywall")
        try {
            PelririxBillingStats.initialise(app)
        } finally {
            // Restored in finally, before the asserts, so the dispatch calls below throw because
            // of the skipped initialisation and not because of the process name.
            ShadowApplication.setProcessName(app.packageName)
        }

        assertFalse(PelririxBillingStats.isInitialized)
        assertThrows(InitException::class.java) { PelririxBillingStats.dispatchPaywallShownEvent(app) }
        assertThrows(InitException::class.java) { PelririxBillingStats.dispatchPaywallNoSubscriptionEvent(app) }
    }

    @Test
    fun paywallEventsAreStoredAndSentToFirebase() {
        PelririxBillingStats.initialise(app)

        PelririxBillingStats.dispatchPaywallShownEvent(app)
        PelririxBillingStats.dispatchPaywallNoSubscriptionEvent(app)

        // The events are stored off the test thread, so their order is not checked; the Firebase
        // names are checked in call order.
        awaitUntil { StatsUtils.events.size == 2 }
        assertEquals(setOf("ias-paywall-shown", "ias-paywall-no-subscribe"), StatsUtils.events.map { it.name }.toSet())
        assertEquals(listOf("IAS_PAYWALL_SHOWN", "IAS_PAYWALL_NO_SUBSCRIBE"), PelririxStats.firebaseEvents)
    }

    @Test
    fun launchInfosSetOnceTheObserverStartedGiveABillingEventEachOnAPurchaseUpdate() {
        val details = PlayBillingStandIn.addProduct(SUBSCRIPTION)
        val infos = listOf(BillingLaunchInfo(details, "trial-offer"), BillingLaunchInfo(details, "base-offer"))
        PelririxBillingStats.initialise(app)
        // Set before the observer has started, the infos are expected not to reach
        // PurchaseHandler.
        PelririxBillingStats.setBillingLaunchInfos(infos)
        assertEquals(emptyList<BillingLaunchInfo>(), PurchaseHandler.launchInfos)

        // Does what the process lifecycle would do on coming to the foreground; the idle then
        // delivers the setup result.
        BillingStateHolder.lifecycleObserver!!.onStart(ProcessLifecycleOwner.get())
        idleMainLooper()
        PelririxBillingStats.setBillingLaunchInfos(infos)
        PlayBillingStandIn.deliverPurchase(purchase("premium", "GPA.1111-2222-3333-44444"))

        // One billing event per info once the handler is connected.
        assertEquals(infos.size, PelririxStats.billingEvents.size)
    }
}
