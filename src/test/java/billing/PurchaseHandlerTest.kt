/*
 * Tests PurchaseHandler's connection rules and purchase reporting against PlayBillingStandIn, with
 * each test starting from resetSdk. Most tests call ensureConnected and then idle the main looper:
 * the setup result is posted there and every query after it is answered at once, so by the asserts
 * everything the connect started has run. Purchases reach the handler in two ways. The refresh on
 * connect is checked in purchase-current events and StatsUtils, and
 * PlayBillingStandIn.deliverPurchase is checked in purchase-update events and
 * PelririxStats.billingEvents. Only the first test goes through PelririxBillingStats.initialise
 * and the process lifecycle.
 */
package billing

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayBillingStandIn
import com.pelririx.android.billing.BillingLaunchInfo
import com.pelririx.android.billing.HOUR
import com.pelririx.android.billing.IN_APP
import com.pelririx.android.billing.PelririxBillingStats
import com.pelririx.android.billing.SUBSCRIPTION
import com.pelririx.android.billing.awaitUntil
import com.pelririx.android.billing.billingPrefs
import com.pelririx.android.billing.eventData
import com.pelririx.android.billing.idleMainLooper
import com.pelririx.android.billing.purchase
import com.pelririx.android.billing.resetSdk
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.SubEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's default locale is en-US, and PlayBillingStandIn answers the billing config
     * with that locale's country.
     */
    private val country = "US"

    @Before
    fun setUp() = resetSdk()

    @Test
    fun foregroundConnectsAndSavesTheCountryAndBackgroundEndsTheConnection() {
        // the host's part, as androidx.startup does in an app
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        // WorkManager must exist before initialise, which enqueues the polling work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        PelririxBillingStats.initialise(app)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idleMainLooper()
        // Non-null only because the activity's start brought the process to the foreground, which
        // is expected to connect.
        val client = PurchaseHandler.billingClient!!
        assertTrue(client.isReady)
        assertEquals(country, billingPrefs(app).getString("user_billing_country_code", null))

        activity.pause().stop()
        // ProcessLifecycleOwner sends its stop 700 ms after the last activity stops, so a plain
        // idle would not reach it, but one second of idle time does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BillingClient.ConnectionState.CLOSED, client.connectionState)
    }

    @Test
    fun aFailedSetupOrADisconnectReconnectsOnceNotTwice() {
        // Every setup now fails. Two attempts mean the first plus one reconnect, and the idle
        // shows that no third attempt follows.
        PlayBillingStandIn.setupResponseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        assertEquals(2, PlayBillingStandIn.connectionAttempts)

        // reset sets the attempt count back to 0 and setup back to OK; nulling billingClient makes
        // ensureConnected build a new client rather than reuse the failed one.
        PlayBillingStandIn.reset()
        PurchaseHandler.billingClient = null
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        // Two disconnects in a row, each followed by an idle, are expected to add only one attempt
        // to the first connect, giving 2.
        PlayBillingStandIn.latest!!.disconnect()
        idleMainLooper()
        PlayBillingStandIn.latest!!.disconnect()
        idleMainLooper()
        assertEquals(2, PlayBillingStandIn.connectionAttempts)
    }

    @Test
    fun refreshSendsEachCurrentPurchaseAndPassesOnTheOrderIds() {
        PlayBillingStandIn.addProduct(SUBSCRIPTION)
        PlayBillingStandIn.addProduct(IN_APP)
        PlayBillingStandIn.addPurchase(ProductType.SUBS, purchase("premium", "GPA.1111-2222-3333-44444..1"))
        PlayBillingStandIn.addPurchase(ProductType.INAPP, purchase("coins", "GPA.5555-6666-7777-88888"))
        // An order id stored earlier that Play no longer lists is expected to move to
        // canceledOrderIds when the refresh compares stored ids with the current purchases.
        StatsUtils.insertIapEventFromOrderId(app, "GPA.0000-0000-0000-00000") // refunded since

        PurchaseHandler.ensureConnected(app)
        idleMainLooper()

        // Indexes the purchase-current events by the productId inside them; the subscription is
        // expected unfinished and the in-app purchase finished.
        val current = PelririxStats.dispatchedEvents.associateBy {
            JSONObject(it.data!!).getJSONObject("purchase-current").getJSONObject("purchase").getString("productId")
        }
        assertEquals(setOf("premium", "coins"), current.keys)
        assertEquals(false, current.getValue("premium").isFinished)
        assertEquals(true, current.getValue("coins").isFinished)
        val coins = JSONObject(current.getValue("coins").data!!)
        assertEquals(country, coins.getString("gp-country"))
        assertEquals("coins", coins.getJSONObject("purchase-current").getJSONObject("details").getString("productId"))
        // The "..1" suffix is read as renewal 1 of the order id before it, and this is expected to
        // be the only subscription event stored.
        assertEquals(listOf(SubEvent("GPA.1111-2222-3333-44444", 1)), StatsUtils.subEvents)
        assertEquals(listOf("GPA.0000-0000-0000-00000"), StatsUtils.canceledOrderIds)
    }

    @Test
    fun refreshIsDueOnceEightHoursHavePassedNotEightHoursIntoADay() {
        val prefs = billingPrefs(app)
        val twoHoursAgo = System.currentTimeMillis() - 2 * HOUR
        // Two hours back is not yet due, so the stored time is expected to stay as it was, showing
        // that no fetch happened.
        prefs.edit().putLong("last_fetched_purchases", twoHoursAgo).commit()
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        assertEquals(twoHoursAgo, prefs.getLong("last_fetched_purchases", 0))

        val thirtyHoursAgo = System.currentTimeMillis() - 30 * HOUR
        // Thirty hours back is due, so the fetch is expected to write a later time over it.
        prefs.edit().putLong("last_fetched_purchases", thirtyHoursAgo).commit()
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        assertTrue(prefs.getLong("last_fetched_purchases", 0) > thirtyHoursAgo)
    }

    @Test
    fun subscriptionUpdateSendsABillingEventPerLaunchInfoAndStoresItsSubEvent() {
        val details = PlayBillingStandIn.addProduct(SUBSCRIPTION)
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        // Two launch infos for the same product, set after the connect; their tokens match the two
        // offers in SUBSCRIPTION.
        PurchaseHandler.launchInfos = listOf(BillingLaunchInfo(details, "trial-offer"), BillingLaunchInfo(details, "base-offer"))

        PlayBillingStandIn.deliverPurchase(purchase("premium", "GPA.1111-2222-3333-44444"))

        val update = PelririxStats.eventData("purchase-update", "purchase-update").single()
        assertEquals("premium", update.getJSONObject("details").getString("productId"))
        // One billing event per launch info, in their order: the trial offer is expected to give 0
        // and the base offer 4990000 micros, which is 4.99 EUR.
        assertEquals(listOf(
            AndroidBillingClientProvider("premium", "GPA.1111-2222-3333-44444", 0, "EUR", country, BillingAction.Subscription),
            AndroidBillingClientProvider("premium", "GPA.1111-2222-3333-44444", 4990000, "EUR", country, BillingAction.Subscription)
        ), PelririxStats.billingEvents)
        // The order id has no ".." suffix, so StatsUtils stores renewal 0.
        awaitUntil { StatsUtils.subEvents == listOf(SubEvent("GPA.1111-2222-3333-44444", 0)) }
    }

    @Test
    fun inAppUpdateFallsBackFromEmptySubscriptionDetailsAndSendsItsOneTimePrice() {
        val details = PlayBillingStandIn.addProduct(IN_APP)
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        // IN_APP has no subscription offers, so the token "any" matches none, yet its one-time
        // price is expected to be used.
        PurchaseHandler.launchInfos = listOf(BillingLaunchInfo(details, "any"))

        PlayBillingStandIn.deliverPurchase(purchase("coins", "GPA.5555-6666-7777-88888"))

        assertEquals("coins", PelririxStats.eventData("purchase-update", "purchase-update").single()
            .getJSONObject("details").getString("productId"))
        // 1990000 micros is IN_APP's 1.99 EUR; the in-app order id is expected among the stored
        // iap order ids.
        assertEquals(listOf(AndroidBillingClientProvider("coins", "GPA.5555-6666-7777-88888", 1990000, "EUR", country, BillingAction.Purchase)),
            PelririxStats.billingEvents)
        assertEquals(listOf("GPA.5555-6666-7777-88888"), StatsUtils.iapOrderIds)
    }

    @Test
    fun severalDetailsEntriesAreSentAsAnArray() {
        PlayBillingStandIn.addProduct(IN_APP)
        // Same productId and type but another title, so both entries match the query for "coins"
        // and are expected in details as an array rather than as one object.
        PlayBillingStandIn.addProduct(IN_APP.replace("\"Coins\"", "\"More coins\""))
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()

        PlayBillingStandIn.deliverPurchase(purchase("coins", "GPA.5555-6666-7777-88888"))

        val details = PelririxStats.eventData("purchase-update", "purchase-update").single().get("details")
        assertEquals(2, (details as JSONArray).length())
    }

    @Test
    fun noBillingEventWithoutProductDetailsOrWithoutAMatchingOfferToken() {
        val details = PlayBillingStandIn.addProduct(SUBSCRIPTION)
        PurchaseHandler.ensureConnected(app)
        idleMainLooper()
        // "withdrawn-offer" matches no offer token in SUBSCRIPTION, and no product is added at all
        // for "unlisted".
        PurchaseHandler.launchInfos = listOf(BillingLaunchInfo(details, "withdrawn-offer"))

        PlayBillingStandIn.deliverPurchase(purchase("premium", "GPA.1111-2222-3333-44444"))
        PlayBillingStandIn.deliverPurchase(purchase("unlisted", "GPA.5555-6666-7777-88888"))

        // Both purchases still give a purchase-update event; only the billing events are withheld.
        assertEquals(2, PelririxStats.eventData("purchase-update", "purchase-update").size)
        assertEquals(emptyList<AndroidBillingClientProvider>(), PelririxStats.billingEvents)
    }
}
