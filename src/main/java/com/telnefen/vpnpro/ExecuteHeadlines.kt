/*
 * Requests five world headlines and prints each title, or a fallback line when none come back.
 */
package com.telnefen.vpnpro

internal class ExecuteHeadlines(private val callback: TerminalEngine.TerminalOutputCallback) : () -> Unit {
    override fun invoke() {
        val h = NewsHubEngine.fetchWorldHeadlines(5)
        TerminalEngine.mainHandler.post {
            if (h.isEmpty()) callback.onOutput("No live headlines. Opening hub…")
            else h.forEach { callback.onOutput("• ${it.titleEn}") }
            // The open_discover action is sent whether or not headlines were found, after any
            // titles are printed.
            callback.onAction("open_discover", "world")
        }
    }
}
