/*
 * Relays each given line to the callback by posting onOutput to TerminalEngine.mainHandler, so
 * callers on any thread deliver output through the handler.
 */
package com.telnefen.vpnpro

internal class ExecuteLineOutput(private val callback: TerminalEngine.TerminalOutputCallback) : (String) -> Unit {
    override fun invoke(line: String) {
        TerminalEngine.mainHandler.post { callback.onOutput(line) }
    }
}
