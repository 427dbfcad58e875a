/*
 * Stand-in for the maker's stats SDK event types, which no registry serves.
 */
package com.pelririx.android.stats.events

enum class InternalEventKey(val printableName: String) {
    PURCHASE_CURRENT("purchase-current"),
    PURCHASE_UPDATE("purchase-update"),
    IAS_PAYWALL_SHOWN("ias-paywall-shown"),
    IAS_PAYWALL_NO_SUBSCRIBE("ias-paywall-no-subscribe")
}

data class Event(val name: String, val data: String?, val isFinished: Boolean = false)

data class SubEvent(val orderId: String, val renewal: Int)
