/*
 * Checks the code and the school and pet answers with OwnerDeviceLock.allows. On success it
 * records the owner tier, then posts OK or ERR with the returned message.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteOwnerLock(
    private val ctx: Context,
    private val code: String,
    private val school: String,
    private val pet: String,
    private val refresh: Boolean,
    private val callback: TerminalEngine.TerminalOutputCallback
) : () -> Unit {
    override fun invoke() {
        val (ok, msg) = OwnerDeviceLock.allows(ctx, code, school, pet, refresh)
        // The tier is stored with the same code before posting, so it is already set when
        // open_owner_panel fires. The setExtraTier result is ignored here.
        if (ok) MemberTierGate.setExtraTier(ctx, "owner", code)
        TerminalEngine.mainHandler.post { 
            callback.onOutput(if (ok) "OK — $msg" else "ERR — $msg")
            if (ok) callback.onAction("open_owner_panel")
        }
    }
}
