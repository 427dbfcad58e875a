/*
 * Stand-in for the maker's logging SDK (ALog), which no registry serves: logs through
 * android.util.Log under the tag of the configured consumer.
 */
package com.pelririx.logging.sdk

import android.util.Log
import com.pelririx.logging.sdk.config.ALogConfig

object ALog {
    fun d(message: () -> String) {
        Log.d(ALogConfig.tag, message())
    }

    fun e(message: () -> String) {
        Log.e(ALogConfig.tag, message())
    }
}

class AdbLoggingController {
    enum class ConsumerType { LIBRARY }
}
