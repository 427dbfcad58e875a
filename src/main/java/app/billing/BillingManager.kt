/*
 * Connects to Play Billing and turns purchase data into stats events. connect creates or reuses
 * one BillingClient, stores the billing country from the billing config and refreshes purchases
 * when due. A refresh queries subscriptions, then in-app purchases, and dispatches one
 * PURCHASE_CURRENT event per active purchase after looking up its product details. Purchase
 * updates from the client come to onPurchasesUpdated, which tries the subscription details first
 * and falls back to in-app details, then dispatches PURCHASE_UPDATE, reports once per launch info
 * and records the order id. The mutable state is billingClient, localPrefs and launchInfos, and
 * localPrefs is assigned only inside connect, so connect must run before anything that reads it.
 */
package app.billing

import android.content.Context
import app.billing.lifecycle.BillingProcessUtils
import app.billing.prefs.BillingPreferences
import app.billing.purchase.PurchaseEventReporter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.pelririx.android.billing.BillingLaunchInfo
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import json.JsonObjectInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton that registers itself as the listener of every client built in initBillingClient, so
 * updates from whichever client is current arrive at onPurchasesUpdated.
 */
object BillingManager : PurchasesUpdatedListener {

    /**
     * Null until the first connect, then replaced by a new instance each time initBillingClient
     * runs; every query uses a safe call on it, so with no client the query and its callback
     * simply never happen.
     */
    internal var billingClient: BillingClient? = null

    /**
     * Assigned only on the first-client path of connect; reading it earlier throws
     * UninitializedPropertyAccessException, which covers refreshPurchasesIfDue and every billing
     * callback.
     */
    internal lateinit var localPrefs: BillingPreferences
    /**
     * Each entry produces one PurchaseEventReporter report per dispatched purchase update, using
     * its offerToken; an empty list means no reports at all.
     */
    internal var launchInfos: List<BillingLaunchInfo> = emptyList()

    /**
     * Built once and reused for every in-app purchases query instead of rebuilding the params per
     * call.
     */
    val inAppParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
    val subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    private val productTypes = listOf(ProductType.SUBS, ProductType.INAPP)

    /** region - billing listener  */

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        logd(tag = ::tagPurchasesUpdated)
        // Any non-OK response, including a user cancel, and a null list are ignored; otherwise
        // each purchase is processed on its own.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchaseUpdate(purchase)
            }
        }
    }

    /** endregion - billing listener  */


    /** region - connection management */

    private val disconnectedLogMessage = "initBillingClient: disconnected from client"
    private val connectingLogMessage = "initBillingClient: connecting to client"
    private val closedLogMessage = "initBillingClient: client closed"
    private val unknownStateLogMessage = "initBillingClient: unknown state"

    /**
     * Decides between building a new client and reusing the current one based on its readiness and
     * connection state.
     */
    fun connect(context: Context) {
        val client = billingClient

        // Reuses the process-wide preferences when present, otherwise creates them and stores them
        // back so later callers share one instance; this path returns without fetching config or
        // refreshing purchases itself.
        if (client == null) {
            // no client before? let's create and init it now
            localPrefs = BillingProcessUtils.preferences ?: BillingPreferences(context).also { BillingProcessUtils.preferences = it }
            initBillingClient(context)
            return
        }

        // reuse existing client
        when {
            // A ready or connected client needs no new connection, so only the config fetch and
            // the due check run.
            client.isReady -> {
                fetchBillingConfig(client)
                refreshPurchasesIfDue()
            }
            client.connectionState == BillingClient.ConnectionState.CONNECTED -> {
                fetchBillingConfig(client)
                refreshPurchasesIfDue()
            }
            // Only logs, so a second client is not built while a connection attempt is still
            // pending.
            client.connectionState == BillingClient.ConnectionState.CONNECTING -> {
                logd(tag = ::connectingLogMessage)
            }
            // A disconnected, closed or unrecognised client is not restarted; a brand new client
            // is built in its place.
            client.connectionState == BillingClient.ConnectionState.DISCONNECTED -> {
                logd(tag = ::disconnectedLogMessage)
                initBillingClient(context)
            }
            client.connectionState == BillingClient.ConnectionState.CLOSED -> {
                logd(tag = ::closedLogMessage)
                initBillingClient(context)
            }
            else -> {
                logd(tag = ::unknownStateLogMessage)
                initBillingClient(context)
            }
        }
    }

    private fun initBillingClient(context: Context) {
        // Pending purchases are allowed for one-time products and prepaid plans, so those can
        // reach the listener before they complete.
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build().apply {
                // The connection starts right after the client is built, and its outcome is left
                // to BillingConnectionListener.
                startConnection(BillingConnectionListener(true))
            }
    }

    /** endregion - connection management */

    /** region - purchase refresh */

    private val fetchIntervalHours = 8
    /**
     * Milliseconds in one hour, the divisor that turns the elapsed time into whole hours.
     */
    private val oneHourInMillis = 1000L * 60 * 60

    private val skipFetchLogMessage = "Currently not time to fetch current & historic purchases, skipping"
    internal fun refreshPurchasesIfDue() {
        // The fetch runs when 8 or more whole hours have passed since the last fetch, so 30 hours
        // fetches and 6 hours skips. The stored default of -1 (never fetched) is always due.
        val diffInHours = System.currentTimeMillis().minus(localPrefs.prefs.getLong("last_fetched_purchases", -1L)).div(oneHourInMillis)

        if (diffInHours >= fetchIntervalHours) {
            // The timestamp is saved before the query runs, so a failed or empty query still
            // counts as a fetch and the next try waits another full interval.
            localPrefs.saveLastFetchedPurchases(System.currentTimeMillis(), false)
            // query active purchases
            queryActivePurchases(ProductType.SUBS)
        } else {
            // skip
            logd(tag = ::skipFetchLogMessage)
        }
    }

    /**
     * Maps the product type to its prebuilt params and sends the result, tagged with
     * PURCHASE_CURRENT, to onActivePurchasesResult; any other type string returns without
     * querying.
     */
    private fun queryActivePurchases(productType: String) {
        val key = InternalEventKey.PURCHASE_CURRENT

        val params = when (productType) {
            ProductType.SUBS -> {
                subsParams
            }
            ProductType.INAPP -> {
                inAppParams
            }
            else -> {
                // unsupported product type
                return
            }
        }

        // With no client this is a no-op, so the refresh chain ends silently.
        billingClient?.queryPurchasesAsync(params) { billingResult, purchaseActive ->
            onActivePurchasesResult(productType, key, billingResult, purchaseActive)
        }
    }

    /**
     * Chaining rule: an OK subscription result leads to exactly one in-app query, made right away
     * when the list is empty or from the last purchase's details callback otherwise. An in-app
     * result chains nothing, and a non-OK result ends the chain without querying in-app purchases.
     */
    private fun onActivePurchasesResult(
        productType: String,
        key: InternalEventKey,
        billingResult: BillingResult,
        activePurchases: MutableList<Purchase>
    ) {
        logd(tag = { purchasesQueryResultMessage(billingResult) })
        logd(tag = { activePurchasesLogMessage(activePurchases) })

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // cancellation check
            if (productType == ProductType.INAPP) {
                // Runs only for in-app results and only while appContextRef still yields a
                // context; active purchases without an order id are left out of the lists passed
                // to processCanceledPurchases.
                localPrefs.appContextRef.get()?.let { context ->
                    val orderIdsInApp = mutableListOf<String>()
                    val orderIdsSubs = mutableListOf<String?>()
                    activePurchases.forEach {
                        val orderId = it.orderId
                        if (orderId != null) {
                            if (productType == ProductType.INAPP) {
                                orderIdsInApp.add(orderId)
                            } else if (productType == ProductType.SUBS) {
                                val subEvent = StatsUtils.makeSubEventFromOrderId(orderId)
                                orderIdsSubs.add(subEvent.orderId)
                            }
                        }
                    }
                    StatsUtils.processCanceledPurchases(context, orderIdsInApp, orderIdsSubs)
                }
            }

            if (activePurchases.isEmpty()) {
                // check in app purchases
                if (productType == ProductType.SUBS) {
                    queryActivePurchases(ProductType.INAPP)
                }
            } else {
                activePurchases.forEach {
                    // The product id comes from the purchase's raw JSON; getString throws
                    // JSONException when the key is absent.
                    val purchaseJson = JSONObject(it.originalJson)
                    val productId = purchaseJson.getString("productId")
                    // Details are looked up with the same product type the purchases were queried
                    // with.
                    queryProductDetails(productId, productType) { skuDetails, productDetails ->
                        fun putSubPurchaseDetails(jObj: JsonObjectInitializer) {
                            jObj.put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
                            jObj.put("purchase", purchaseJson)
                            // The details value is null when skuDetails is null, the single object
                            // when there is one entry, and a JSONArray of the distinct entries
                            // when there are more, for example two entries giving a two-element
                            // array.
                            jObj.put("details", skuDetails?.last()
                                ?.let {
                                    if (skuDetails.size > 1) JSONArray(skuDetails.distinct()) else it
                                })
                        }

                        val purchaseCurrent = JsonObjectInitializer { putSubPurchaseDetails(this) }
                        // This is true only for the purchase at the end of the list. With three
                        // purchases, only index 2 yields true, so the in-app query and the
                        // isFinished flag fire once per result rather than once per purchase.
                        val isLastPurchase = activePurchases.lastIndexOf(it) == activePurchases.size - 1
                        // check in app
                        if (productType == ProductType.SUBS && isLastPurchase) {  // now requesting in app based on whether subscription purchases are available or not
                            queryActivePurchases(ProductType.INAPP)
                        }
                        // Only the last in-app purchase of a result marks its event as finished.
                        val isFinished = productType == ProductType.INAPP && isLastPurchase
                        // One event is dispatched per purchase. gp-country is the code saved by
                        // fetchBillingConfig, or an empty string if none has been saved.
                        localPrefs.appContextRef.get()?.let { ctx ->
                            PelririxStats.dispatchEvent(ctx, key, mapOf(
                                "purchase-current" to purchaseCurrent,
                                "gp-country" to (localPrefs.prefs.getString("user_billing_country_code", "") ?: "")
                            ), isFinished)

                            // For subscriptions the order id also goes to processSubEvent after
                            // the event is dispatched.
                            if (productType == ProductType.SUBS) {
                                StatsUtils.processSubEvent(ctx, it.orderId)
                            }
                        }
                    }
                }
            }
        }
    }

    /** endregion - purchase refresh */

    /** region - purchase update  */

    private val tagPurchasesUpdated = "onPurchasesUpdated"
    /**
     * The update does not carry its product type, so the subscription details are tried first: a
     * null result from a blank id or a failed query drops the purchase, and an empty result means
     * it is not a subscription, so the in-app details are queried instead. The try only covers the
     * synchronous part; the details callbacks run later, outside it.
     */
    private fun handlePurchaseUpdate(purchase: Purchase) {
        try {
            val key = InternalEventKey.PURCHASE_UPDATE

            val purchaseJson = JSONObject(purchase.originalJson)
            val productId = purchaseJson.getString("productId")
            queryProductDetails(productId, ProductType.SUBS) { skuDetails, productDetails ->

                if (skuDetails == null) {
                    return@queryProductDetails
                } else {
                    if (skuDetails.isEmpty()) {
                        // check in app subscriptions
                        queryProductDetails(productId, ProductType.INAPP) { skuInDetails, productInDetails ->
                            dispatchInAppPurchase(purchaseJson, key, purchase, skuInDetails, productInDetails)
                        }
                    } else {
                        dispatchSubPurchase(productId, purchaseJson, key, purchase, skuDetails, productDetails)
                    }
                }
            }
        } catch (e: Exception) {
            loge(e) { purchaseUpdateErrorMessage(e) }
        }
    }

    private val purchaseUpdateErrorMessage: (e: Exception) -> String = { it.message ?: "onPurchasesUpdated: exception" }
    /**
     * Dispatches a subscription PURCHASE_UPDATE, then sends one Subscription report per launch
     * info, then queues a sub event for the order id. An empty details list takes the in-app path
     * instead.
     */
    private fun dispatchSubPurchase(
        productId: String,
        purchaseJson: JSONObject,
        key: InternalEventKey,
        purchase: Purchase,
        skuDetails: List<JSONObject>?,
        productDetails: ProductDetails?
    ) {
        fun putSubPurchaseDetails(jObj: JsonObjectInitializer) {
            jObj.put("purchase", purchaseJson)
            jObj.put("details", skuDetails?.last()
                ?.let {
                    if (skuDetails.size > 1) JSONArray(skuDetails.distinct()) else it
                })
        }

        val purchaseUpdate = JsonObjectInitializer { putSubPurchaseDetails(this) }
        skuDetails?.let { skuDetailsList ->
            if (skuDetailsList.isEmpty()) {
                // check in app
                queryProductDetails(productId, ProductType.INAPP) { skuInDetails, productInDetails ->
                    dispatchInAppPurchase(purchaseJson, key, purchase, skuInDetails, productInDetails)
                }
            } else {
                // it is a subscription purchase
                localPrefs.appContextRef.get()?.let { ctx ->
                    logd(tag = ::subPurchasedLogMessage)
                    PelririxStats.dispatchEvent(ctx, key, mapOf(
                        "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                        "gp-country" to (localPrefs.prefs.getString("user_billing_country_code", "") ?: ""),
                        "purchase-update" to purchaseUpdate
                    ))

                    // A null order id or missing country code is passed to the reporter as an
                    // empty string.
                    launchInfos.forEach {
                        PurchaseEventReporter(
                            productDetails,
                            purchase.orderId ?: "",
                            localPrefs.prefs.getString("user_billing_country_code", "") ?: "",
                            BillingAction.Subscription,
                            it.offerToken
                        ).reportPurchase()
                    }

                    val orderId = purchase.orderId
                    // Null or blank order ids get no sub event.
                    if (!orderId.isNullOrBlank()) {
                        val eventSubs = StatsUtils.makeSubEventFromOrderId(orderId)
                        // The insert runs in a new IO scope and is not awaited, so the method
                        // returns before it completes.
                        CoroutineScope(Dispatchers.IO).launch { SubEventInserter.insert(ctx, eventSubs) }
                    }
                }
            }
        }
    }

    private val subPurchasedLogMessage = "onPurchasesUpdated: sub purchased"
    private val inAppPurchaseLogMessage = "onPurchasesUpdated: in app purchase"
    /**
     * Does the same work as the subscription path but with the Purchase action; a null details
     * list dispatches nothing. The order id is handed to insertIapEventFromOrderId as is, null
     * included.
     */
    private fun dispatchInAppPurchase(purchaseJson: JSONObject, key: InternalEventKey, purchase: Purchase, skuDetails: List<JSONObject>?, productDetails: ProductDetails?) {
        fun putPurchaseAndDetails(jObj: JsonObjectInitializer) {
            jObj.put("purchase", purchaseJson)
            jObj.put("details", skuDetails?.last()?.let {
                if (skuDetails.size > 1) JSONArray(skuDetails.distinct()) else it
            })
        }

        val purchaseUpdate = JsonObjectInitializer { putPurchaseAndDetails(this) }
        skuDetails?.let {
            localPrefs.appContextRef.get()?.let { ctx ->
                logd(tag = ::inAppPurchaseLogMessage)
                PelririxStats.dispatchEvent(ctx, key, mapOf(
                    "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                    "gp-country" to (localPrefs.prefs.getString("user_billing_country_code", "") ?: ""),
                    "purchase-update" to purchaseUpdate
                ))

                launchInfos.forEach {
                    PurchaseEventReporter(
                        productDetails,
                        purchase.orderId ?: "",
                        localPrefs.prefs.getString("user_billing_country_code", "") ?: "",
                        BillingAction.Purchase,
                        it.offerToken
                    ).reportPurchase()
                }
                // insert the order-id
                val orderIdApp = purchase.orderId
                StatsUtils.insertIapEventFromOrderId(ctx, orderIdApp)
            }
        }
    }

    /**
     * Queries one product and answers through the callback. Blank input or a non-OK response gives
     * (null, null). Otherwise it gives the distinct JSON objects whose productId matches, plus the
     * last matching ProductDetails. With no client the callback never fires.
     */
    private fun queryProductDetails(
        productId: String,
        skuType: String,
        callback: (skuDetails: List<JSONObject>?, productDetails: ProductDetails?) -> Unit
    ) {
        if (productId.isBlank() || skuType.isBlank()) {
            logd(tag = ::blankProductIdLogMessage)
            callback(null, null)
            return
        }

        // Fresh per call and filled inside the asynchronous callback, so results of separate
        // queries never mix.
        val listOfProductDetails = mutableListOf<JSONObject>()
        var productDetailsObject: ProductDetails? = null

        billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                mutableListOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(skuType)
                        .build()
                )
            ).build()
        ) { responseBillingResult, productDetailsList ->
            if (responseBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsList.productDetailsList.forEach {
                    logd(tag = { productListLogMessage(productDetailsList) })
                    if (it.productId == productId) {
                        // If several entries match, the last one wins.
                        productDetailsObject = it
                    }
                    // Each entry is parsed in its own try, so a bad entry is only logged and
                    // skipped; its ProductDetails may already have been kept above.
                    try {
                        // the product JSON is extracted from the toString() output
                        val skuDetailsJson: JSONObject = JSONObject(it.toString()
                            .substringAfter("', parsedJson=")
                            .substringBefore(", productId='")
                            .replace("\u00A0", ""))
                        // Only JSON for the requested product id is collected.
                        if (skuDetailsJson.getString("productId") == productId) {
                            listOfProductDetails.add(skuDetailsJson)
                        }
                    } catch (e: Exception) {
                        loge(e) { productDetailsErrorMessage(e) }
                    }
                }
                callback(listOfProductDetails.distinct(), productDetailsObject)
            } else {
                callback(null, null)
            }
        }
    }

    private val productDetailsErrorMessage: (e: Exception) -> String = { it.message ?: "fetchProductDetails: exception" }
    private val productListLogMessage = { result: QueryProductDetailsResult -> "fetchProductsItems: listOfProductDetails $result" }
    private val blankProductIdLogMessage = "fetchProductsItems product id or type is blank"
    private fun activePurchasesLogMessage(activePurchases: MutableList<Purchase>) =
        "queryPurchasesAsync, purchaseActive list = $activePurchases"

    private val purchasesQueryResultMessage: (BillingResult) -> String = { result: BillingResult ->
        "queryPurchasesAsync, billingResult.responseCode = ${result.responseCode}"
    }

    /** endregion - purchase update  */

    /** region - billing config */

    internal fun fetchBillingConfig(client: BillingClient?) {
        // With a null client nothing happens. The country code is saved only for an OK result with
        // a non-null config, so a failure keeps the previously saved code.
        client?.let {
            it.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build()
            ) { billingResult: BillingResult, billingConfig: BillingConfig? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    localPrefs.saveCountryCode(billingConfig.countryCode)
                }
            }
        }
    }

    /** endregion - billing config */

}
