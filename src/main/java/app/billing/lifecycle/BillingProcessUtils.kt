/*
 * Holds process-wide billing state, namely the preferences and the lifecycle observer, both null
 * until assigned elsewhere. It also finds the current process name, using the public API on
 * Android P and later and reflection on ActivityThread below that.
 */
package app.billing.lifecycle

import android.app.Application
import android.os.Build
import app.billing.prefs.BillingPreferences
import com.pelririx.android.stats.logging.loge

internal object BillingProcessUtils {

    var preferences: BillingPreferences? = null

    var lifecycleObserver: AppLifecycleObserver? = null

    @Suppress("unused")
    private val ignoredProcessNames = listOf("Paywall")

    fun getCurrentProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }

        var processName: String? = null
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                "currentProcessName" else "currentPackageName"
            val getProcessNameMethod = activityThread.getDeclaredMethod(methodName)
            // A null or non-string result fails this cast and, like any reflection error, ends in
            // the log and a null return.
            processName = getProcessNameMethod.invoke(null) as String
        } catch (e: Exception) {
            loge(e) { e.message ?: "getProcessName: exception" }
        }
        return processName
    }
}
