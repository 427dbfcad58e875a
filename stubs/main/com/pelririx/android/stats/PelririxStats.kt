/*
 * Stand-in for the maker's stats SDK (PelririxStats), which no registry serves: only the members
 * this project calls. It keeps in memory what it is handed, where a test or the example can read
 * it, and logs it.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.Context
import android.util.Log
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import org.json.JSONObject
import java.util.Collections

object PelririxStats {

    private var application: Application? = null

    val dispatchedEvents: MutableList<Event> = Collections.synchronizedList(mutableListOf())
    val billingEvents: MutableList<AndroidBillingClientProvider> = Collections.synchronizedList(mutableListOf())
    val firebaseEvents: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun initialise(application: Application, acId: String?, apId: String?) {
        this.application = application
        Log.d(TAG, "initialise acId=$acId apId=$apId")
    }

    /** The app's debuggable flag. */
    fun isDebug(): Boolean =
        (application?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun dispatchEvent(
        context: Context,
        internalEventKey: InternalEventKey,
        jsonData: Map<String, Any>,
        isFinished: Boolean = false
    ) {
        val event = Event(internalEventKey.printableName, JSONObject(jsonData).toString(), isFinished)
        dispatchedEvents += event
        Log.d(TAG, "dispatchEvent $event")
    }

    fun dispatchBillingEvent(provider: AndroidBillingClientProvider) {
        billingEvents += provider
        Log.d(TAG, "dispatchBillingEvent $provider")
    }

    fun sendFirebaseEvent(name: String) {
        firebaseEvents += name
        Log.d(TAG, "sendFirebaseEvent $name")
    }

    private const val TAG = "PelririxStats"
}
