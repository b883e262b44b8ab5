/*
 * Posts the function to the main looper after the wait. Each start() posts again, so calling it
 * twice runs the function twice.
 */
package com.pellafen.shared

import android.os.Handler
import android.os.Looper

/**
 * Runs the function on the main thread once the wait is over.
 */
internal open class DelayTask(
    private val waitDurationMs: Long,
    private val function: () -> Unit
) {
    fun start() {
        Handler(Looper.getMainLooper()).postDelayed({ function() }, waitDurationMs)
    }
}
