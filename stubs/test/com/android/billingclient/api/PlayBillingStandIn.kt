/*
 * Stand-in for the Play Store billing service, compiled with the tests and the example only. The
 * real BillingClient cannot bind to Play here, so a Robolectric shadow of BillingClient.Builder
 * (named in robolectric.properties) builds this plain BillingClient instead. It connects at once,
 * with the setup result on the main looper as Play's comes, answers the billing config with the
 * device locale's country and answers unpaid: no products and no purchases unless a test's own
 * call adds them or delivers a purchase, as Play does after a purchase flow. Members the library
 * never calls throw.
 */
package com.android.billingclient.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.Locale

@Implements(BillingClient.Builder::class, isInAndroidSdk = false)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    /**
     * Returns this in-memory client whatever else the builder was given, where Play's library
     * builds a client that binds to the Play Store service.
     */
    @Implementation
    fun build(): BillingClient = PlayBillingStandIn(listener)
}

class PlayBillingStandIn(private val purchasesListener: PurchasesUpdatedListener?) : BillingClient() {

    private var state = ConnectionState.DISCONNECTED
    private var stateListener: BillingClientStateListener? = null

    init {
        latest = this
    }

    override fun startConnection(listener: BillingClientStateListener) {
        connectionAttempts++
        stateListener = listener
        state = ConnectionState.CONNECTING
        val code = setupResponseCode
        // as Play does, the setup result comes later on the main thread
        Handler(Looper.getMainLooper()).post {
            state = if (code == BillingResponseCode.OK) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
            listener.onBillingSetupFinished(result(code))
        }
    }

    /** Play's service went away, as it may at any time. */
    fun disconnect() {
        state = ConnectionState.DISCONNECTED
        stateListener?.onBillingServiceDisconnected()
    }

    override fun endConnection() {
        state = ConnectionState.CLOSED
    }

    override fun getConnectionState(): Int = state

    override fun isReady(): Boolean = state == ConnectionState.CONNECTED

    /**
     * Answers at once on the calling thread with the device locale's country, unlike Play's
     * library, which answers later with the Play account's country.
     */
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) =
        listener.onBillingConfigResponse(result(), BillingConfig(JSONObject().put("countryCode", Locale.getDefault().country).toString()))

    /**
     * Also answered at once on the calling thread, unlike Play's library.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(), purchases.filter { it.first == params.zza() }.map { it.second })

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val wanted = params.zza().filterIsInstance<QueryProductDetailsParams.Product>()
        val found = products.filter { product -> wanted.any { it.zza() == product.productId && it.zzb() == product.productType } }
        listener.onProductDetailsResponse(result(), QueryProductDetailsResult.create(found, emptyList()))
    }

    private fun result(code: Int = if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED) =
        BillingResult.newBuilder().setResponseCode(code).build()

    override fun isFeatureSupported(feature: String): BillingResult = unsupported()
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = unsupported()
    override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener): BillingResult = unsupported()
    override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener): BillingResult = unsupported()
    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener): BillingResult = unsupported()
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = unsupported()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = unsupported()

    /**
     * Every member routed here throws, where Play's library would start a flow, show a dialog or
     * return a result.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the Play billing stand-in")

    companion object {
        private val products = mutableListOf<ProductDetails>()
        private val purchases = mutableListOf<Pair<String, Purchase>>()

        /** The response the next connections' setup gets. */
        var setupResponseCode = BillingResponseCode.OK
        var connectionAttempts = 0
            private set
        var latest: PlayBillingStandIn? = null
            private set

        fun addProduct(productJson: String): ProductDetails = ProductDetails(productJson).also { products += it }

        fun addPurchase(productType: String, purchaseJson: String) {
            purchases += productType to Purchase(purchaseJson, "")
        }

        /** Hands a purchase to the newest client's listener, as Play does after a purchase flow. */
        fun deliverPurchase(purchaseJson: String) {
            latest?.purchasesListener?.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                mutableListOf(Purchase(purchaseJson, ""))
            )
        }

        fun reset() {
            products.clear()
            purchases.clear()
            setupResponseCode = BillingResponseCode.OK
            connectionAttempts = 0
            latest = null
        }
    }
}
