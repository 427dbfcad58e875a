/*
 * Suspending wrapper that hands the context and event unchanged to StatsUtils.insertEvent.
 */
package app.billing.lifecycle

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

/**
 * Inserts [event] through [StatsUtils]
 */
internal suspend fun insertEvent(context: Context, event: Event) {
    StatsUtils.insertEvent(context, event)
}
