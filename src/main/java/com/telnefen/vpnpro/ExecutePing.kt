/*
 * Requests eight curated gates and probes them one after another. It posts a line per gate with
 * its round-trip time, then a summary of the live count and the fastest live gate.
 */
package com.telnefen.vpnpro

internal class ExecutePing(private val callback: TerminalEngine.TerminalOutputCallback) : () -> Unit {
    override fun invoke() {
        val targets = GateBank.curatedForProbe(8)
        // best starts at Long.MAX_VALUE so the first live gate always replaces it. It is printed
        // only when ok > 0.
        var best = Long.MAX_VALUE
        var bestSrc = ""
        var ok = 0
        targets.forEach { g ->
            val src = if (g.source.isNotBlank()) g.source else g.country
            // The label falls back from source to country to ipPort, so a gate with both blank is
            // labeled by its address.
            val tag = if (src.isNotBlank()) src else g.ipPort
            val t0 = System.currentTimeMillis()
            val live = GateProber.probe(g, 3000)
            // rtt is wall-clock time around the probe call, so a failed probe's waiting is
            // measured too, though it is shown as timeout.
            val rtt = System.currentTimeMillis() - t0
            if (live) {
                ok++
                if (rtt < best) {
                    best = rtt
                    bestSrc = "${g.country} ${g.ipPort}"
                }
            }
            val rttStr = if (live) "${rtt}ms" else "timeout"
            val status = if (live) "OK" else "FAIL"
            TerminalEngine.mainHandler.post { 
                callback.onOutput("  → [$tag] ${g.ipPort} — $rttStr ($status)") 
            }
        }
        TerminalEngine.mainHandler.post {
            if (ok > 0) {
                callback.onOutput("Ping complete. Live: $ok/${targets.size} · Lowest: ${best}ms ($bestSrc)")
            } else {
                callback.onOutput("Ping complete. No live gates in curated set (${targets.size} probed).")
            }
        }
    }
}
