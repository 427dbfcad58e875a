/*
 * Ties the billing client connection to a lifecycle. On start it connects the shared
 * BillingManager using the application context, and on stop it ends the client connection held by
 * that manager. The context is held weakly, so if it has been cleared, onStart only logs and
 * connects nothing.
 */
package app.billing.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.billing.BillingManager
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

internal class AppLifecycleObserver(context: Context) : DefaultLifecycleObserver {

    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    private var billingManager: BillingManager? = null

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val appContext = contextRef.get()
        appContext?.also { context ->
            try {
                billingManager = BillingManager
                BillingManager.connect(context)
            } catch (e: Exception) {
                loge(e) { e.message ?: "ApplicationObserver onStart: exception" }
            }
        } ?: logd { "onStart: no context. Not starting billingclient" }
    }

    override fun onStop(owner: LifecycleOwner) {
        // billingManager is set only in onStart, so a stop before any start ends nothing.
        try {
            // end the billing client connection
            billingManager?.billingClient?.endConnection()
        } catch (e: Exception) {
            loge(e) { e.message ?: "ApplicationObserver onStop: exception" }
        }
        super.onStop(owner)
    }
}
