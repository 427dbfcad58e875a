/*
 * Stand-in for the maker's logging SDK configuration, which no registry serves.
 */
package com.pelririx.logging.sdk.config

import android.content.Context
import com.pelririx.logging.sdk.AdbLoggingController

object ALogConfig {
    var tag: String = "ALog"
        private set

    fun initialize(context: Context, consumerType: AdbLoggingController.ConsumerType) {
        tag = "ALog-${consumerType.name}"
    }
}
