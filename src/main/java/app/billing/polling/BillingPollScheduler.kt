/*
 * Registers a unique periodic WorkManager job that runs BillingPollWorker every 8 hours, or every
 * 15 minutes when PelririxStats reports debug. The first run waits one full interval. Repeat calls
 * update the same named job instead of adding another. With debug logging on, it also observes the
 * job and logs the stop reason once the work finishes.
 */
package app.billing.polling

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import java.util.concurrent.TimeUnit

internal object BillingPollScheduler {

    /**
     * Schedules periodic billing polling in background
     */
    fun schedulePolling(
            context: Context
    ) {
        val workManager = WorkManager.getInstance(context)

        val pollingIntervalHours = 8L
        logd { "Interval that polling (billing-poll-worker) is running is $pollingIntervalHours hours" }

        // Fifteen minutes is the shortest period WorkManager allows for periodic work, so debug
        // polling runs as often as permitted.
        val pollingInterval = if (PelririxStats.isDebug()) {
            15L
        } else {
            pollingIntervalHours
        }
        val pollingTimeUnit = if (PelririxStats.isDebug()) {
            TimeUnit.MINUTES
        } else {
            TimeUnit.HOURS
        }

        // The initial delay equals the period, so in release the first poll comes 8 hours after
        // scheduling rather than immediately.
        val pollingWorkRequest = PeriodicWorkRequest
                .Builder(
                        BillingPollWorker::class.java,
                        pollingInterval,
                        pollingTimeUnit
                )
                .addTag("quick_billing_polling")
                .setInitialDelay(
                        pollingInterval,
                        pollingTimeUnit
                )
                .build()

        // Enqueue the polling work
        workManager.enqueueUniquePeriodicWork(
                "quick_billing_polling",
                ExistingPeriodicWorkPolicy.UPDATE,
                pollingWorkRequest
        )

        // Listen only on debug
        if (StatsLogger.isDebugEnabled()) {
            // Watch the state of this worker
            val workInfoLiveData = workManager.getWorkInfoByIdLiveData(pollingWorkRequest.id)

            // Create an observer that logs when the worker has finished
            val observer = Observer<WorkInfo?> { workInfo ->
                // Only when there's a workInfo
                if (workInfo != null) {
                    // Periodic work never reaches SUCCEEDED, so this branch runs only after
                    // cancellation or failure.
                    if (workInfo.state.isFinished) {
                        // Log reason that it has been stopped
                        val stopReason = workInfo.stopReason
                        logd { "Worker ${pollingWorkRequest.id} stopped. Reason: $stopReason" }
                    }
                }
            }
            // observeForever needs no lifecycle owner and must be called on the main thread.
            workInfoLiveData.observeForever(observer)
        }

    }

}
