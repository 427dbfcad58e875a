/*
 * Suspends while StatsUtils inserts the given SubEvent for this context, adding no logic of its
 * own.
 */
package app.billing

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

object SubEventInserter {

    suspend fun insert(
            context: Context,
            subEvent: SubEvent
    ) {
        StatsUtils.insertSubEvent(context, subEvent)
    }

}
