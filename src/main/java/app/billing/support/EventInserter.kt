/*
 * Holds a context and an event so that a coroutine can later pass them to StatsUtils.insertEvent
 * by calling insert.
 */
package app.billing.support

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

/**
 * Inserts an analytics event through StatsUtils.
 */
class EventInserter(
    private val context: Context,
    private val event: Event
) {
    suspend fun insert() {
        StatsUtils.insertEvent(context, event)
    }
}
