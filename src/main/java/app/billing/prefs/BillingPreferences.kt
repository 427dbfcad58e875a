/*
 * Stores billing values in a private SharedPreferences file: the billing country code, and a Long
 * under the last-fetched-purchases key. Writes are applied in the background unless the caller
 * asks for an immediate save.
 */
package app.billing.prefs

import android.content.Context
import androidx.core.content.edit
import java.lang.ref.WeakReference

internal class BillingPreferences(context: Context) {
    val appContextRef: WeakReference<Context> = WeakReference(context.applicationContext)
    val prefs = context.getSharedPreferences(BILLING_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveCountryCode(value: String) {
        prefs.edit {
            putString(KEY_BILLING_COUNTRY, value)
        }
    }

    /**
     * With isImmediate the write is committed synchronously on the calling thread, so it is
     * persisted before this returns; otherwise it is applied asynchronously.
     */
    fun saveLastFetchedPurchases(value: Long, isImmediate: Boolean) {
        if (isImmediate) {
            prefs.edit(commit = true) {
                putLong(KEY_LAST_FETCHED_PURCHASES, value)
            }
        } else {
            prefs.edit {
                putLong(KEY_LAST_FETCHED_PURCHASES, value)
            }
        }
    }

    private companion object {
        const val BILLING_PREFERENCES_NAME = "pelririx_billing_pref"
        const val KEY_BILLING_COUNTRY = "user_billing_country_code"
        const val KEY_LAST_FETCHED_PURCHASES = "last_fetched_purchases"
    }
}
