/*
 * Runs as a WorkManager job that reconnects the shared PurchaseHandler billing client and then
 * schedules the next poll. It returns success whether or not connecting worked, because connection
 * errors are only logged.
 */
package com.pelririx.android.billing.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.polling.BillingPollScheduler
import app.billing.support.BillingStateHolder
import billing.PurchaseHandler
import com.pelririx.logging.sdk.ALog

/**
 * Polls the billing client in the background.
 */
@Suppress("DeferredResultUnused")
class BillingPollWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val result = Result.success()

        ALog.d { pollingLogMessage() }

        val prefs =
            BillingStateHolder.getBillingHelper(context)
        prefs.saveLastFetchedTime(-1L, true)

        try {
            PurchaseHandler.ensureConnected(context)
        } catch (e: Exception) {
            ALog.e { describeWorkerError(e) }
        }

        // This is reached even after a failed connect, so the polling chain keeps going.
        BillingPollScheduler.schedulePolling(context)
        return result
    }

    override fun onStopped() {
        // When WorkManager stops this work, the shared client's connection is ended; this is the
        // same client the lifecycle observer disconnects.
        PurchaseHandler.billingClient?.endConnection()
        super.onStopped()
    }

    companion object {
        var pollCount: Int = 0

        fun pollingLogMessage(): String = "Doing polling on billing client"

        fun describeWorkerError(throwable: Exception): String =
            throwable.message ?: "BillingWorker doWork: exception"
    }
}
