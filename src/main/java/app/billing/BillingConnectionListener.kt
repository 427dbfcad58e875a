/*
 * Handles connection callbacks for the BillingClient held by BillingManager. A successful setup
 * triggers BillingManager's config fetch and then its due-purchase refresh. A disconnect or a
 * failed setup may start one more connection attempt.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Listens when BillingClient is connected or not
 */
internal class BillingConnectionListener internal constructor(
        val retryOnFailure: Boolean
) : BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        // Try connecting again
        if (retryOnFailure) {
            // The new listener is built with false, so if the retry also fails or disconnects, no
            // further attempt is made.
            BillingManager.billingClient?.startConnection(BillingConnectionListener(false))
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Fetch billing config
            BillingManager.fetchBillingConfig(BillingManager.billingClient)

            // Refresh purchases
            BillingManager.refreshPurchasesIfDue()
        } else {
            // Try connecting again
            if (retryOnFailure) {
                BillingManager.billingClient?.startConnection(
                        BillingConnectionListener(false)
                )
            }
        }
    }

}
