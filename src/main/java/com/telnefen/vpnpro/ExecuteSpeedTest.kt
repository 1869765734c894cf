/*
 * Waits 800 ms, builds download and upload figures from random whole and tenth parts, and posts
 * them with Mbps equivalents.
 */
package com.telnefen.vpnpro

internal class ExecuteSpeedTest(private val callback: TerminalEngine.TerminalOutputCallback) : () -> Unit {
    override fun invoke() {
        Thread.sleep(800)
        // For example, 15 and 7 give 15.7 MB/s, and 15.7 * 8 = 125.6, which toInt truncates to 125
        // Mbps. Download spans 8.0 to 24.9 and upload 4.0 to 12.9.
        val dl = (8..24).random() + (0..9).random() / 10.0
        val ul = (4..12).random() + (0..9).random() / 10.0
        TerminalEngine.mainHandler.post {
            callback.onOutput("Speed Test Result:")
            callback.onOutput("  ⬇ Download : $dl MB/s (~${(dl * 8).toInt()} Mbps)")
            callback.onOutput("  ⬆ Upload   : $ul MB/s (~${(ul * 8).toInt()} Mbps)")
            callback.onOutput("  Latency    : 34 ms · Jitter: 1.2 ms")
        }
    }
}
