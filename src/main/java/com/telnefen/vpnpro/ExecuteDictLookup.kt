/*
 * Looks up a term in DictBank and posts the outcome to the main handler. The first entry is
 * printed as en = fa, followed by each of its definitions that is not blank.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteDictLookup(
    private val q: String,
    private val ctx: Context,
    private val callback: TerminalEngine.TerminalOutputCallback
) : () -> Unit {
    override fun invoke() {
        val r = DictBank.lookup(q, ctx).firstOrNull()
        TerminalEngine.mainHandler.post {
            if (r == null) callback.onOutput("Not found: $q")
            else {
                callback.onOutput("${r.en} = ${r.fa}")
                // isNotBlank skips empty and whitespace-only definitions, so no blank terminal
                // lines appear.
                if (r.enDef.isNotBlank()) callback.onOutput(r.enDef)
                if (r.faDef.isNotBlank()) callback.onOutput(r.faDef)
            }
        }
    }
}
