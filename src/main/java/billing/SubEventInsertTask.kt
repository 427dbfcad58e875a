package billing

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

//hands the subscription event to StatsUtils for storing
class SubEventInsertTask(
        private val context: Context,
        private val event: SubEvent) {

    /**
     * Must be called from a coroutine; each call passes the same event again.
     */
    suspend fun run() {
        StatsUtils.insertSubEvent(context, event)
    }
}
