/*
 * Wraps the private pelririx_billing_pref shared preferences, which store the billing country code
 * and the time purchases were last fetched.
 */
package billing.prefs

import android.content.Context
import java.lang.ref.WeakReference

class BillingPrefs(context: Context) {

    internal val preferences = context.getSharedPreferences(
        "pelririx_billing_pref",
        Context.MODE_PRIVATE
    )

    /**
     * Only the application context is kept, and weakly, so this object does not hold it alive.
     */
    internal val contextRef = WeakReference(context.applicationContext)

    fun setCountryCode(value: String) {
        with(preferences.edit()) {
            putString("user_billing_country_code", value)
            apply()
        }
    }

    /**
     * If commit is true, the write is synchronous and blocks until stored; otherwise apply writes
     * in the background.
     */
    fun saveLastFetchedTime(time: Long, commit: Boolean) {
        if (commit) {
            with(preferences.edit()) {
                putLong("last_fetched_purchases", time)
                commit()
            }
        } else {
            with(preferences.edit()) {
                putLong("last_fetched_purchases", time)
                apply()
            }
        }
    }
}
