/*
 * Reacts to Play Billing connection results. A successful setup fetches the billing config and
 * possibly purchases through PurchaseHandler. A failed setup or a disconnect starts one new
 * connection.
 */
package billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

internal class ReconnectListener(private val retryOnFailure: Boolean) :
    BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            PurchaseHandler.billingClient?.let(PurchaseHandler::fetchBillingConfig)
            PurchaseHandler.maybeFetchPurchases()
        } else {
            // The retry listener is built with false, so each failure or disconnect leads to at
            // most one follow-up connection attempt.
            if (retryOnFailure) {
                PurchaseHandler.billingClient?.startConnection(
                    ReconnectListener(false)
                )
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        if (retryOnFailure) {
            PurchaseHandler.billingClient?.startConnection(
                ReconnectListener(
                    false
                )
            )
        }
    }
}
