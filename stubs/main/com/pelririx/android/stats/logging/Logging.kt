/*
 * Stand-in for the maker's stats SDK logging, which no registry serves: logs through
 * android.util.Log.
 */
package com.pelririx.android.stats.logging

import android.util.Log
import com.pelririx.android.stats.PelririxStats

private const val TAG = "PelririxStats"

fun logd(tag: () -> String) {
    Log.d(TAG, tag())
}

fun loge(throwable: Throwable, tag: () -> String) {
    Log.e(TAG, tag(), throwable)
}

object StatsLogger {
    fun isDebugEnabled(): Boolean = PelririxStats.isDebug()
}
