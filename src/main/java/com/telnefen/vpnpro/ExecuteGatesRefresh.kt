/*
 * Refetches endpoints through SourceRefresh and reports only their count. On the main handler the
 * count is sent both as a text line and as a gates_refreshed action carrying the number as a
 * string.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteGatesRefresh(
    private val ctx: Context,
    private val callback: TerminalEngine.TerminalOutputCallback
) : () -> Unit {
    override fun invoke() {
        val n = SourceRefresh.fetch(ctx).size
        TerminalEngine.mainHandler.post {
            callback.onOutput("✔ Gates refreshed — $n unique endpoints loaded.")
            callback.onAction("gates_refreshed", n.toString())
        }
    }
}
