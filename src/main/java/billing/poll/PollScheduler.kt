/*
 * Schedules BillingPollWorker as unique periodic work under the name and tag
 * quick_billing_polling, repeating every eight hours.
 */
package billing.poll

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.logging.sdk.ALog
import java.util.concurrent.TimeUnit

internal object PollScheduler {
    fun schedulePolling(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val interval: Long = 8L
        ALog.d { "Interval that polling (billing-poll-worker) is running is $interval hours" }
        val pollRequest = PeriodicWorkRequest.Builder(
            BillingPollWorker::class.java,
            interval,
            TimeUnit.HOURS
        )
            .addTag("quick_billing_polling")
            .setInitialDelay(interval, TimeUnit.HOURS)
            .build()

        // UPDATE keeps a single work entry under this name, so calling this again updates the
        // existing request instead of adding another.
        workManager.enqueueUniquePeriodicWork(
            "quick_billing_polling",
            ExistingPeriodicWorkPolicy.UPDATE,
            pollRequest
        )
    }
}
