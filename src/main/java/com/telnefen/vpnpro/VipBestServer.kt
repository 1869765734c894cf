/*
 * Pings each curated VIP entry on a background thread and posts the fastest one, with its time, to
 * the callback on the main thread. persist stores a server's id in a separate preferences file.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Probes VIP entries and returns the one with the lowest reachability time.
 */
object VipBestServer {

    private val main = Handler(Looper.getMainLooper())

    fun find(cb: (ServerItem?, Long) -> Unit) {
        thread(name = "vip-best-server") {
            var best: ServerItem? = null
            var bestMs = Long.MAX_VALUE

            for (s in GateBank.CURATED_SERVERS) {
                // Skips entries that are not VIP, are "auto", or lack a colon; "h:443" gives host
                // h and port 443, and a non-numeric port also skips the entry.
                if (!s.isVip || s.ipPort == "auto" || !s.ipPort.contains(":")) continue
                val split = s.ipPort.split(":")
                val host = split[0]
                val port = split.getOrNull(1)?.toIntOrNull() ?: continue

                val ms = GateProber.ping(host, port, timeoutMs = 2_200)
                // Negative ping results count as failures, and the strict compare keeps the
                // earlier entry on ties.
                if (ms >= 0 && ms < bestMs) {
                    bestMs = ms
                    best = s
                }
            }

            // With no reachable entry the callback receives null and -1.
            main.post { cb(best, if (best == null) -1L else bestMs) }
        }
    }

    fun persist(ctx: android.content.Context, s: ServerItem) {
        ctx.getSharedPreferences("nerd_v_last_server", android.content.Context.MODE_PRIVATE)
            .edit().putString("id", s.id).apply()
    }
}
