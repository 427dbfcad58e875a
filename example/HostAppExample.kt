/*
 * Walks the library through one app run under Robolectric and prints what it leaves behind rather
 * than asserting anything. It sets up WorkManager and the process lifecycle by hand and
 * initialises PelririxBillingStats. It then brings an activity to the foreground and sends both
 * paywall events, sends the activity to the background, and forces the unique
 * "quick_billing_polling" work to run with WorkManager's test driver. Finally it reads the billing
 * shared preferences and the in-memory lists of PelririxStats and StatsUtils. Each step idles the
 * main looper, where PlayBillingStandIn posts its setup result and the process lifecycle posts its
 * events; without that idling, the prints would show the state from before the step.
 */
package example

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import billing.PurchaseHandler
import com.pelririx.android.billing.PelririxBillingStats
import com.pelririx.android.billing.awaitUntil
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/**
 * The library's example: a host app under Robolectric, with the Play billing stand-in, that does
 * the host's part and no more. Run it with `mvn -B -q test -Dtest=HostAppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun hostApp() {
        val app = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())
        // what androidx.startup sets up in an app
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The method is Kotlin-internal, as its JVM name with the module suffix shows, so it is
        // reached by reflection as a static method with a null receiver; without this call the
        // activity's start and stop below would not reach ProcessLifecycleOwner's lifecycle, which
        // the SDK observes.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)

        // Comes after the WorkManager setup because initialise enqueues the unique polling work,
        // as PelririxBillingStatsTest checks.
        PelririxBillingStats.initialise(app)

        // setup() takes the activity through create, start and resume, which brings the process to
        // the foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Runs the billing setup result posted on the main looper, so isReady prints true rather
        // than false.
        mainLooper.idle()
        println("foreground: billing client ready = ${PurchaseHandler.billingClient?.isReady}")
        PelririxBillingStats.dispatchPaywallShownEvent(activity.get())
        PelririxBillingStats.dispatchPaywallNoSubscriptionEvent(activity.get())
        // ProcessLifecycleOwner sends its stop 700 ms after the last activity stops, so the one
        // second of idle time below lets it through before the print.
        activity.pause().stop()
        mainLooper.idleFor(Duration.ofSeconds(1))
        println("background: billing client state = ${PurchaseHandler.billingClient?.connectionState} (3 = CLOSED)")

        val workManager = WorkManager.getInstance(app)
        // single() throws unless exactly one work is enqueued under the name.
        val work = workManager.getWorkInfosForUniqueWork("quick_billing_polling").get().single()
        println("poll work before its run: ${work.state}")
        // Marking both delays met makes the periodic work run now instead of after its initial
        // delay and period.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setInitialDelayMet(work.id)
            setPeriodDelayMet(work.id)
        }
        // Runs what the work left on the main looper, such as a new client's setup result, before
        // the prints read it.
        mainLooper.idle()
        println("poll work after its run: ${workManager.getWorkInfosForUniqueWork("quick_billing_polling").get().map { it.state }}")
        println("billing client after the poll: ready = ${PurchaseHandler.billingClient?.isReady}")

        awaitUntil { StatsUtils.events.size == 2 } // the paywall events are stored on Dispatchers.IO
        val prefs = app.getSharedPreferences("pelririx_billing_pref", Context.MODE_PRIVATE)
        println("saved billing country: ${prefs.getString("user_billing_country_code", null)}")
        // With no fetch time stored, the default 0 prints as the epoch.
        println("purchases last fetched: ${Instant.ofEpochMilli(prefs.getLong("last_fetched_purchases", 0))}")
        println("stored events: ${StatsUtils.events.map { it.name }.sorted()}")
        println("Firebase events: ${PelririxStats.firebaseEvents}")
        println("stats events: ${PelririxStats.dispatchedEvents.map { it.name }} (unpaid: no purchases)")
    }
}
