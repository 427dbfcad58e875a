/*
 * Keeps process-wide billing singletons: one BillingPrefs and one BillingLifecycleObserver. Each
 * is built from the context passed on the first call and reused after that. The object also
 * reports the current process name, using the platform API on newer releases and reflection on
 * ActivityThread before that.
 */
package app.billing.support

import android.app.Application
import android.content.Context
import android.os.Build
import billing.prefs.BillingPrefs
import com.pelririx.logging.sdk.ALog

/**
 * Holds the shared billing prefs and lifecycle observer.
 */
object BillingStateHolder {
    private val prohibitedProcessNames = listOf(
        "Paywall"
    )

    internal var billingHelper: BillingPrefs? = null
    internal var lifecycleObserver: BillingLifecycleObserver? = null

    /**
     * Returns the shared BillingPrefs, creating it on first use.
     */
    fun getBillingHelper(context: Context): BillingPrefs {
        billingHelper = billingHelper ?: BillingPrefs(context)
        return billingHelper!!
    }

    fun getLifecycleObserver(context: Context): BillingLifecycleObserver {
        // Later calls ignore their context argument and return the observer built on the first
        // call.
        lifecycleObserver = lifecycleObserver ?: BillingLifecycleObserver(context)
        return lifecycleObserver!!
    }

    /* Get Current Process name*/
    fun getProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        } else {
            try {
                val activityThread = Class.forName("android.app.ActivityThread")
                // API 18 and up expose currentProcessName, while older releases only have
                // currentPackageName.
                val methodName = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> {
                        "currentProcessName"
                    }
                    else -> {
                        "currentPackageName"
                    }
                }
                val getProcessName = activityThread.getDeclaredMethod(methodName)
                // The method is invoked with a null receiver because it is static. A null result
                // fails the cast, is caught and logged, and the function returns null.
                return getProcessName.invoke(null) as String
            } catch (throwable: Exception) {
                ALog.e { describeProcessError(throwable) }
            }
        }
        return null
    }

    private fun describeProcessError(throwable: Exception): String =
        throwable.message ?: "getProcessName: exception"
}
