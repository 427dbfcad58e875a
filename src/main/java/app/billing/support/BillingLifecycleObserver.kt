/*
 * Ties the shared PurchaseHandler connection to a lifecycle. onStart connects using the
 * application context, and onStop ends the client connection if an earlier onStart found a
 * context. Failures in either step are logged rather than propagated.
 */
package app.billing.support

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import billing.PurchaseHandler
import com.pelririx.logging.sdk.ALog
import java.lang.ref.WeakReference

/**
 * Starts/stops the Play Billing connection with the host app lifecycle.
 */
class BillingLifecycleObserver(context: Context) : DefaultLifecycleObserver {
    /**
     * The application context is held weakly, so onStart can find it gone and then skips
     * connecting.
     */
    private val contextRef = WeakReference(context.applicationContext)

    internal var billingHolder: PurchaseHandler? = null

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val ctx = contextRef.get()
        if (ctx != null) {
            try {
                // This is set before connecting, so a later onStop still ends the connection even
                // if ensureConnected throws.
                billingHolder = PurchaseHandler
                PurchaseHandler.ensureConnected(ctx)
            } catch (throwable: Exception) {
                ALog.e { describeStartError(throwable) }
            }
        } else {
            ALog.d { noContextMessage() }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            // Nothing clears this field, so after one successful onStart every later onStop ends
            // the connection.
            if (billingHolder != null) {
                PurchaseHandler.billingClient?.endConnection()
            }
        } catch (throwable: Exception) {
            ALog.e { describeStopError(throwable) }
        }
        super.onStop(owner)
    }

    companion object {
        private fun noContextMessage(): String = "onStart: no context. Not starting billingclient"

        private fun describeStartError(throwable: Exception): String =
            throwable.message ?: "ApplicationObserver onStart: exception"

        private fun describeStopError(throwable: Exception): String =
            throwable.message ?: "ApplicationObserver onStop: exception"
    }
}
