/*
 * Listens for Google Play Billing purchase updates and, on a throttle, queries the purchases Play
 * still holds. Each purchase is enriched with product details and reported as stats and purchase
 * events. New purchases enter through onPurchasesUpdated and are looked up first as subscriptions,
 * then as in-app products when no subscription details match. ensureConnected prepares localPrefs
 * and the client; once connected, maybeFetchPurchases starts a chain in which subscriptions are
 * queried first. The last subscription, or an empty subscription list, then triggers the in-app
 * query, whose last purchase is dispatched with isFinished set. All state lives in this singleton,
 * and localPrefs must be assigned before any callback or fetch reads it.
 */
package billing

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelririx.android.billing.BillingLaunchInfo
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.logging.sdk.ALog

import app.billing.events.PurchaseDispatcher
import app.billing.support.BillingStateHolder
import billing.json.JsonBuilder
import billing.prefs.BillingPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as the client's listener in createClient, so new purchases reach onPurchasesUpdated;
 * as an object, its fields are shared by every caller.
 */
internal object PurchaseHandler: PurchasesUpdatedListener {

    /**
     * Both query params are built once and reused by queryPurchases, which picks one by product
     * type.
     */
    private val subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    private val inAppParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
    /**
     * Public and nullable; while it is null, fetchProductDetails and queryPurchases do nothing and
     * their callbacks never run.
     */
    var billingClient: BillingClient? = null
    /**
     * Must be assigned before any purchase callback or maybeFetchPurchases runs, or reading it
     * throws; within this object only ensureConnected assigns it.
     */
    lateinit var localPrefs: BillingPrefs
    /**
     * Each entry yields one PurchaseDispatcher event per reported purchase, using its own
     * offerToken; an empty list sends none of those, but the stats events still go out.
     */
    var launchInfos: List<BillingLaunchInfo> = listOf() // can be empty list

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        ALog.d {"onPurchasesUpdated"}
        // Non-OK results and a null list are ignored without logging.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    /**
     * Parses the purchase JSON for productId and asks for subscription details first, leaving the
     * in-app fallback to handleSubDetails. The catch covers malformed JSON or a missing productId,
     * which drops only this purchase; it does not reach code run later inside the asynchronous
     * callback.
     */
    private fun handlePurchase(purchase: Purchase) {
        try {
            val eventKey = InternalEventKey.PURCHASE_UPDATE
            val originalJson = JSONObject(purchase.originalJson)
            val productId = originalJson.getString("productId")
            fetchProductDetails(productId, BillingClient.ProductType.SUBS) { jsonList, productDetails ->
                handleSubDetails(productId, originalJson, eventKey, purchase, jsonList, productDetails)
            }
        } catch (e: Exception) {
            ALog.e { e.message ?: "onPurchasesUpdated: exception" }
        }
    }

    /**
     * Null means a blank id or a failed query, and nothing is sent. An empty list means no
     * subscription matched, so the same product is looked up as an in-app product instead.
     */
    private fun handleSubDetails(productId: String, originalJson: JSONObject, eventKey: InternalEventKey, purchase: Purchase, jsonList: List<Any?>?, productDetails: ProductDetails?) {
        if (jsonList != null) {
            if (jsonList.isEmpty()) {
                fetchProductDetails(productId, BillingClient.ProductType.INAPP) { inAppJsonList, inAppProductDetails ->
                    sendInAppEvent(originalJson, eventKey, purchase, inAppJsonList, inAppProductDetails)
                }
            } else {

                // The list arrives already distinct, so its size decides the shape: two matching
                // JSON objects become a JSONArray, while one becomes that object itself. first()
                // cannot fail here because the empty case was handled above.
                val finalList: Any? = if (jsonList.size > 1) JSONArray(jsonList.distinct()) else jsonList.distinct().first()
                // Passed by reference to JsonBuilder so that the captured purchase JSON and
                // details fill the purchase-update payload.
                fun putSubDetails(json: JsonBuilder) {
                    json.put("purchase", originalJson)
                    json.put("details", finalList)
                }
                // If contextRef yields no context, no stats event, dispatcher event or sub-event
                // insert happens for this purchase.
                localPrefs.contextRef.get()?.let { context ->
                    ALog.d {"onPurchasesUpdated: sub purchased"}
                    PelririxStats.dispatchEvent(context = context, internalEventKey = eventKey,
                        jsonData = mapOf("billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                            "gp-country" to (localPrefs.preferences.getString("user_billing_country_code", "") ?: ""),
                            "purchase-update" to JsonBuilder(::putSubDetails)))
                    launchInfos.forEach {
                        PurchaseDispatcher(productDetails = productDetails,
                            orderId = purchase.orderId ?: "",
                            country = localPrefs.preferences.getString("user_billing_country_code", "") ?: "",
                            action = BillingAction.Subscription,
                            offerToken = it.offerToken
                        ).dispatchEvent()
                    }
                    // A null or blank order ID skips the insert; otherwise the sub event built
                    // from it is inserted on the IO dispatcher.
                    purchase.orderId?.let { orderId ->
                        if (orderId.isNotBlank()) {
                            CoroutineScope(Dispatchers.IO).launch {
                                SubEventInsertTask(context, StatsUtils.makeSubEventFromOrderId(orderId)).run()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the subscription path, this accepts an empty list, so a purchase with no matching
     * in-app details is still reported.
     */
    private fun sendInAppEvent(originalJson: JSONObject, eventKey: InternalEventKey, purchase: Purchase, jsonList: List<Any?>?, productDetails: ProductDetails?) {
        if (jsonList != null) {
            // firstOrNull turns an empty list into null, which becomes the details value.
            val finalList: Any? = if (jsonList.size > 1) JSONArray(jsonList.distinct()) else jsonList.distinct().firstOrNull()
            fun putInAppDetails(json: JsonBuilder) {
                json.put("purchase", originalJson)
                json.put("details", finalList)
            }
            localPrefs.contextRef.get()?.let { context ->
                ALog.d {"onPurchasesUpdated: in app purchase"}
                PelririxStats.dispatchEvent(context = context, internalEventKey = eventKey,
                    jsonData = mapOf("billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                        "gp-country" to (localPrefs.preferences.getString("user_billing_country_code", "") ?: ""),
                        "purchase-update" to JsonBuilder(::putInAppDetails)))
                launchInfos.forEach {
                    PurchaseDispatcher(productDetails = productDetails,
                        orderId = purchase.orderId ?: "",
                        country = localPrefs.preferences.getString("user_billing_country_code", "") ?: "",
                        action = BillingAction.Purchase,
                        offerToken = it.offerToken
                    ).dispatchEvent()
                }
                // The order ID is passed as is and may be null.
                StatsUtils.insertIapEventFromOrderId(context, purchase.orderId)
            }
        }
    }

    /**
     * Looks up a single product and reports the matching raw JSON objects plus the matching
     * ProductDetails. A blank input gets (null, null) synchronously, and a non-OK result gets
     * (null, null) from the asynchronous callback.
     */
    private fun fetchProductDetails(productId: String, productType: String, callback: (jsonList: List<Any?>?, productDetails: ProductDetails?) -> Unit) {
        if (productId.isBlank() || productType.isBlank()) {
            ALog.d {"fetchProductsItems product id or type is blank"}
            callback(null, null)
            return
        }

        // Filled inside the asynchronous callback and read only after the loop finishes.
        val jsonList: MutableList<Any?> = mutableListOf()
        var productDetails: ProductDetails? = null

        billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                ))
                .build()) { billingResult, listOfProductDetails ->

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    for (product in listOfProductDetails.productDetailsList) {

                        ALog.d {"fetchProductsItems: listOfProductDetails $listOfProductDetails"}

                        // If several entries share the id, the last one is kept.
                        if (product.productId == productId) {
                            productDetails = product
                        }
                        // Slices the toString text between two markers and strips non-breaking
                        // spaces before parsing. A product whose text does not parse is logged and
                        // skipped, although its ProductDetails may already have been kept above.
                        try {
                            // The raw product JSON is only reachable through toString()
                            val stringProduct = product.toString()
                                .substringAfter("', parsedJson=")
                                .substringBefore(", productId='")
                                .replace("\u00A0", "")
                            val jsonProduct = JSONObject(stringProduct)
                            // getString throws when productId is absent, which lands in the catch
                            // and skips that entry.
                            if (jsonProduct.getString("productId") == productId) {
                                jsonList += jsonProduct
                            }
                        } catch (e: Exception) {
                            ALog.e { e.message ?: "fetchProductDetails: exception" }
                        }
                    }
                    // An OK result with no matches yields an empty list, which callers treat as a
                    // cue to try in-app or to report without details.
                    callback(jsonList.distinct(), productDetails)
                } else {
                    callback(null, null)
                }
            }
    }

    /**
     * Only SUBS and INAPP are handled, and any other type is ignored; eventKey marks these as
     * current-state reports rather than updates.
     */
    private fun queryPurchases(productType: String) {
        val eventKey = InternalEventKey.PURCHASE_CURRENT
        if (productType == BillingClient.ProductType.SUBS) {
            billingClient?.queryPurchasesAsync(subsParams) { billingResult, purchases ->
                onPurchasesQueried(productType, eventKey, billingResult, purchases)
            }
        } else if (productType == BillingClient.ProductType.INAPP) {
            billingClient?.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
                onPurchasesQueried(productType, eventKey, billingResult, purchases)
            }
        }
    }

    private fun onPurchasesQueried(productType: String, eventKey: InternalEventKey, billingResult: BillingResult, purchaseActive: List<Purchase>) {
        ALog.d {"queryPurchasesAsync, billingResult.responseCode = ${billingResult.responseCode}"}
        ALog.d {"queryPurchasesAsync, purchaseActive list = $purchaseActive"}
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            // Only the in-app pass reconciles cancellations, handing the order IDs Play still
            // returns to processCanceledPurchases.
            if (productType == BillingClient.ProductType.INAPP) {
                localPrefs.contextRef.get()?.let { context ->
                    val listOfActiveInAppIds = mutableListOf<String>()
                    val listOfActiveSubsIds = mutableListOf<String>()
                    // Purchases without an order ID are not counted as active.
                    purchaseActive.forEach { purchase ->
                        purchase.orderId?.let { orderId ->
                            when (productType) {
                                BillingClient.ProductType.INAPP -> {
                                    listOfActiveInAppIds += orderId
                                }
                                BillingClient.ProductType.SUBS -> {
                                    listOfActiveSubsIds += StatsUtils.makeSubEventFromOrderId(orderId).orderId
                                }
                            }
                        }
                    }
                    StatsUtils.processCanceledPurchases(context, listOfActiveInAppIds, listOfActiveSubsIds)
                }
            }

            // An empty subscription list goes straight to the in-app query, since no
            // sendCurrentPurchase call would start it. An empty in-app list sends nothing, so no
            // finishing event is dispatched.
            if (purchaseActive.isEmpty() && productType == BillingClient.ProductType.SUBS) {
                queryPurchases(BillingClient.ProductType.INAPP)
            } else for (purchase in purchaseActive) {
                val originalJson = JSONObject(purchase.originalJson)
                val productId = originalJson.getString("productId")
                // Each purchase is looked up with the type it was queried with, with no fallback
                // to the other type.
                fetchProductDetails(productId, productType) { jsonList, productDetails ->
                    sendCurrentPurchase(purchaseActive, purchase, productType, originalJson, eventKey, jsonList, productDetails)
                }
            }
        }
    }

    /**
     * Dispatches one purchase-current event per purchase, with billing-sdk inside the payload
     * rather than beside it. The subscription pass also uses it to hand off to the in-app query.
     */
    private fun sendCurrentPurchase(purchaseActive: List<Purchase>, purchase: Purchase, productType: String, originalJson: JSONObject, eventKey: InternalEventKey, jsonList: List<Any?>?, productDetails: ProductDetails?) {
        // Null details from a blank id or a failed lookup are still reported, with details set to
        // null.
        val finalList: Any? = if (jsonList != null) {
            if (jsonList.size > 1) JSONArray(jsonList.distinct()) else jsonList.distinct().firstOrNull()
        } else null
        fun putCurrentDetails(json: JsonBuilder) {
            json.put("billing-sdk", StatsUtils.BILLING_SDK_VERSION)
            json.put("purchase", originalJson)
            json.put("details", finalList)
        }
        // isLast goes by list position, not callback arrival order. With three subscriptions, the
        // callback for index 2 starts the in-app query even if index 0 arrives later; lastIndexOf
        // means an equal purchase earlier in the list never counts as last.
        val isLast = purchaseActive.lastIndexOf(purchase) == (purchaseActive.size - 1)
        // This runs before the context check, so the in-app pass still starts when no context is
        // available.
        if (productType == BillingClient.ProductType.SUBS && isLast) {
            queryPurchases(BillingClient.ProductType.INAPP)
        }
        // isFinished is true only for the in-app purchase at the last index, which marks the end
        // of the chain.
        localPrefs.contextRef.get()?.let { context ->
            PelririxStats.dispatchEvent(context = context, internalEventKey = eventKey,
                jsonData = mapOf("purchase-current" to JsonBuilder(::putCurrentDetails),
                    "gp-country" to (localPrefs.preferences.getString("user_billing_country_code", "") ?: "")),
                isFinished = productType == BillingClient.ProductType.INAPP && isLast
            )
            // For subscriptions, the order ID, possibly null, goes to processSubEvent after
            // dispatching.
            if (productType == BillingClient.ProductType.SUBS) {
                StatsUtils.processSubEvent(context, purchase.orderId)
            }
        }
    }

    /**
     * Asynchronous. On success, the country code is stored through setCountryCode; failures or a
     * null config leave the stored value unchanged.
     */
    fun fetchBillingConfig(billingClient: BillingClient) {
        val params = GetBillingConfigParams.newBuilder().build()
        billingClient.getBillingConfigAsync(params) { billingResult, billingConfig ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                localPrefs.setCountryCode(billingConfig.countryCode)
            }
        }
    }

    fun maybeFetchPurchases() {
        val currentTime = System.currentTimeMillis()
        // A value of -1 when never fetched gives a huge difference, so the first call fetches.
        val lastFetchTime = localPrefs.preferences.getLong("last_fetched_purchases", -1L)
        // Long division truncates to whole hours, so 7.9 hours gives 7 and the fetch waits for 8
        // full hours. A clock set back below the stored time gives a negative value and also
        // skips.
        val hoursFromLast = (currentTime - lastFetchTime) / (1000 * 60 * 60)

        if (hoursFromLast >= 8) {
            // The time is saved before the query starts, so a failed query still waits another
            // eight hours.
            localPrefs.saveLastFetchedTime(System.currentTimeMillis(), false)
            // Subscriptions go first; onPurchasesQueried or sendCurrentPurchase continues with
            // in-app purchases.
            queryPurchases(BillingClient.ProductType.SUBS)
        } else {
            ALog.d { "Currently not time to fetch current & historic purchases, skipping" }
        }
    }

    /**
     * Replaces the billingClient reference, registers this object as listener and enables pending
     * purchases for one-time products and prepaid plans before connecting.
     */
    private fun createClient(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .setListener(this).build()
        billingClient?.startConnection(ReconnectListener(true))
    }

    /**
     * Can be called repeatedly. A ready client only refreshes the config and possibly the
     * purchases, while a missing, disconnected, closed or unknown-state client is rebuilt.
     */
    fun ensureConnected(context: Context) {
        val client = billingClient
        if (client != null && client.isReady) {
            fetchBillingConfig(client)
            maybeFetchPurchases()
            return
        }
        when (client?.connectionState) {
            null -> {
                // Reuses the BillingPrefs held by BillingStateHolder, or creates one and stores it
                // there so that later calls share the same instance.
                localPrefs = BillingStateHolder.billingHelper ?: BillingPrefs(context).also { BillingStateHolder.billingHelper = it }
                createClient(context = context)
            }
            BillingClient.ConnectionState.DISCONNECTED -> {
                ALog.d { "initBillingClient: disconnected from client" }
                createClient(context = context)
            }
            // A connection in progress is left alone, and nothing is fetched on this call.
            BillingClient.ConnectionState.CONNECTING -> {
                ALog.d { "initBillingClient: connecting to client" }
            }
            BillingClient.ConnectionState.CONNECTED -> {
                // Reached when the state reports connected but isReady was false; the config and
                // purchases are requested anyway.
                fetchBillingConfig(billingClient!!)
                maybeFetchPurchases()
            }
            BillingClient.ConnectionState.CLOSED -> {
                ALog.d { "initBillingClient: client closed" }
                createClient(context = context)
            }
            else -> {
                ALog.d { "initBillingClient: unknown state" }
                createClient(context = context)
            }
        }
    }
}
