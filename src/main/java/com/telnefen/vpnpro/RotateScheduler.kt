/*
 * Runs the bound callback on the main thread every interval, with each tick re-posting itself
 * until stop sets the interval to zero; parseInterval maps short tokens to milliseconds.
 */
package com.telnefen.vpnpro

import android.os.Handler
import android.os.Looper

object RotateScheduler {
    @Volatile
    private var intervalMs: Long = 0L

    @Volatile
    private var listener: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (intervalMs <= 0L) return
            try {
                listener?.invoke()
            } catch (_: Exception) {
                // ignore listener failures
            }
            // Rechecked because the listener may have called stop.
            if (intervalMs > 0L) {
                handler.postDelayed(this, intervalMs)
            }
        }
    }

    fun getIntervalMs(): Long = intervalMs

    fun bind(action: () -> Unit) {
        listener = action
    }

    fun start(ms: Long) {
        // Floors the interval at one second, so start(200) waits 1000 ms.
        intervalMs = ms.coerceAtLeast(1000L)
        // Drops any pending tick so repeated starts never run two chains.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, intervalMs)
    }

    fun stop() {
        intervalMs = 0L
        handler.removeCallbacks(tick)
    }

    fun parseInterval(token: String): Long? = when (token.trim().lowercase()) {
        "0", "off", "stop" -> 0L
        "h", "1h", "hour" -> 3_600_000L
        "m", "1m", "min" -> 60_000L
        "s", "1s", "sec" -> 1_000L
        else -> null
    }
}
