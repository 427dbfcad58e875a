/*
 * Checks BillingManager against PlayBillingStandIn in one pass. A connect is expected to save the
 * billing country and, because the last fetch is stamped 30 hours back, to report the one current
 * subscription as a purchase-current event. A purchase then delivered with one launch info set is
 * expected to give one billing event and a stored subscription event. BillingManager keeps its own
 * billingClient and launchInfos, which resetSdk clears along with PurchaseHandler's.
 */
package app.billing

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayBillingStandIn
import com.pelririx.android.billing.BillingLaunchInfo
import com.pelririx.android.billing.HOUR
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSdk()

    @Test
    fun connectSavesTheCountryRefreshesADuePurchaseAndReportsUpdates() {
        val details = PlayBillingStandIn.addProduct(SUBSCRIPTION)
        PlayBillingStandIn.addPurchase(ProductType.SUBS, purchase("premium", "GPA.1111-2222-3333-44444..1"))
        // Thirty hours back makes a refresh due on connect, where two hours would not be, as
        // PurchaseHandlerTest shows.
        billingPrefs(app).edit().putLong("last_fetched_purchases", System.currentTimeMillis() - 30 * HOUR).commit()

        BillingManager.connect(app)
        // The setup result is posted on the main looper and the queries it starts are answered at
        // once, so after this idle the whole connect has run.
        idleMainLooper()

        // "US" is the country of Robolectric's default en-US locale, which PlayBillingStandIn
        // returns as the billing config.
        assertEquals("US", billingPrefs(app).getString("user_billing_country_code", null))
        assertEquals("premium", PelririxStats.eventData("purchase-current", "purchase-current").single()
            .getJSONObject("details").getString("productId"))

        // Set straight on the object after the connect, so the purchase delivered next finds it.
        BillingManager.launchInfos = listOf(BillingLaunchInfo(details, "trial-offer"))
        PlayBillingStandIn.deliverPurchase(purchase("premium", "GPA.1111-2222-3333-44444..2"))

        // Price 0 is what the trial-offer info is expected to give: the 0-priced phase of that
        // offer in SUBSCRIPTION, in micros.
        assertEquals(listOf(AndroidBillingClientProvider("premium", "GPA.1111-2222-3333-44444..2", 0, "EUR", "US", BillingAction.Subscription)),
            PelririxStats.billingEvents)
        // StatsUtils.makeSubEventFromOrderId reads the "..2" suffix as renewal 2 of order
        // GPA.1111-2222-3333-44444; awaitUntil is needed because the sub event may be stored after
        // deliverPurchase returns.
        awaitUntil { SubEvent("GPA.1111-2222-3333-44444", 2) in StatsUtils.subEvents }
    }
}
