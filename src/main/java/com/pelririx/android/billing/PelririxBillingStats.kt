package com.pelririx.android.billing

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.billing.polling.BillingPollScheduler
import app.billing.support.BillingLifecycleObserver
import app.billing.support.BillingStateHolder
import app.billing.support.EventInserter
import billing.PurchaseHandler
import billing.prefs.BillingPrefs
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.logging.sdk.ALog
import com.pelririx.logging.sdk.AdbLoggingController
import com.pelririx.logging.sdk.config.ALogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point for the billing stats SDK. This is a singleton object.
 */
object PelririxBillingStats {

    const val TAG = "Billing"

    /**
     * Volatile so dispatch calls on other threads see the flag written inside the synchronized
     * initialise.
     */
    @Volatile
    var isInitialized = false

    /**
     * Initialises the SDK. Only runs in the main process and only once.
     *
     * @param application The application instance.
     * @param acId Optional AC id passed on to the stats SDK. Can be null.
     * @param apId Optional AP id passed on to the stats SDK. Can be null.
     */
    @Synchronized
    fun initialise(
        application: Application, acId: String? = null, apId: String? = null) {

        val context = application.applicationContext
            ?: throw IllegalArgumentException("Context is null")

        // Logging is configured before the process check so the early-return message can be
        // logged.
        ALogConfig.initialize(context, AdbLoggingController.ConsumerType.LIBRARY)

        // Other processes return without setting isInitialized. Dispatch calls made there throw
        // InitException.
        if (BillingStateHolder.getProcessName() != context.applicationContext.packageName) {
            ALog.d { "Not main process, returning" }
            return
        }

        // With @Synchronized, repeat calls return here. The flag is set last, so if a step throws,
        // a later call runs every step again.
        if (isInitialized) return

        PelririxStats.initialise(application, acId, apId)

        // An existing helper is kept, not replaced.
        if (BillingStateHolder.billingHelper == null) {
            BillingStateHolder.billingHelper = BillingPrefs(context)
        }

        val lifeCycleObserver = BillingLifecycleObserver(context)
        BillingStateHolder.lifecycleObserver = lifeCycleObserver

        // The observer follows the whole process's foreground/background state, not a single
        // activity.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(lifeCycleObserver)

        BillingPollScheduler.schedulePolling(context)

        isInitialized = true
    }

    /**
     * Eventing method for offer pop up been showed
     *
     * @param context The context.
     */
    fun dispatchPaywallShownEvent(context: Context) {
        if (!isInitialized) throw InitException("Please call initialise() before calling this dispatch function")

        val event = StatsUtils.makeEvent(InternalEventKey.IAS_PAYWALL_SHOWN.printableName, null)
        // The event is stored on an IO coroutine without waiting. The Firebase event below may be
        // sent before it is stored.
        CoroutineScope(Dispatchers.IO).launch { EventInserter(context, event).insert() }

        PelririxStats.sendFirebaseEvent(InternalEventKey.IAS_PAYWALL_SHOWN.name)
    }

    /**
     * Eventing method for offer not been subscribed
     *
     * @param context The context.
     */
    fun dispatchPaywallNoSubscriptionEvent(context: Context) {
        if (!isInitialized) throw InitException("Please call initialise() before calling this dispatch function")

        val event = StatsUtils.makeEvent(InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE.printableName, null)
        CoroutineScope(Dispatchers.IO).launch { EventInserter(context, event).insert() }

        PelririxStats.sendFirebaseEvent(InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE.name)
    }

    // Launch infos are only stored once the billing holder is available.
    fun setBillingLaunchInfos(billingLaunchInfos: List<BillingLaunchInfo>) {
        // Needs no initialise call. If the observer or its billingHolder is null, the list is
        // dropped and not kept for later.
        BillingStateHolder.lifecycleObserver?.let {
            it.billingHolder?.let {
                PurchaseHandler.launchInfos = billingLaunchInfos
            }
        }
    }
}
