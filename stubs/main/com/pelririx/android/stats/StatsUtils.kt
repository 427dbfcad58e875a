/*
 * Stand-in for the maker's stats SDK storage (StatsUtils), which no registry serves: only the
 * members this project calls. It stores events, subscription events and in-app order ids in
 * memory, where a test or the example can read them.
 */
package com.pelririx.android.stats

import android.content.Context
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.SubEvent
import java.util.Collections

object StatsUtils {

    const val BILLING_SDK_VERSION = "1.0.0"

    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())
    val subEvents: MutableList<SubEvent> = Collections.synchronizedList(mutableListOf())
    val iapOrderIds: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val canceledOrderIds: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun makeEvent(name: String, data: String?): Event = Event(name, data)

    fun insertEvent(context: Context, event: Event) {
        events += event
    }

    /** "GPA.1234-5678-9012-34567..2" is order "GPA.1234-5678-9012-34567", renewal 2. */
    fun makeSubEventFromOrderId(orderId: String): SubEvent =
        SubEvent(orderId.substringBefore(".."), orderId.substringAfter("..", "").toIntOrNull() ?: 0)

    fun insertSubEvent(context: Context, subEvent: SubEvent) = synchronized(subEvents) {
        if (subEvent !in subEvents) subEvents += subEvent
    }

    fun processSubEvent(context: Context, orderId: String?) {
        orderId?.let { insertSubEvent(context, makeSubEventFromOrderId(it)) }
    }

    fun insertIapEventFromOrderId(context: Context, orderId: String?) = synchronized(iapOrderIds) {
        if (orderId != null && orderId !in iapOrderIds) iapOrderIds += orderId
    }

    /**
     * Each stored in-app order id missing from [activeInAppIds], and each stored subscription
     * missing from a non-empty [activeSubIds], is recorded as canceled and dropped.
     */
    fun processCanceledPurchases(context: Context, activeInAppIds: List<String>, activeSubIds: List<String?>) {
        synchronized(iapOrderIds) {
            iapOrderIds.filter { it !in activeInAppIds }.forEach {
                canceledOrderIds += it
                iapOrderIds -= it
            }
        }
        if (activeSubIds.isNotEmpty()) synchronized(subEvents) {
            subEvents.filter { it.orderId !in activeSubIds }.forEach {
                canceledOrderIds += it.orderId
                subEvents -= it
            }
        }
    }
}
