/*
 * Routes the role either to MemberTierGate.setExtraTier, for the twelve listed tier names, or to
 * MemberRoleStore.promoteWithMaster for any other role. It then posts OK or ERR with the returned
 * message.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteRoleAction(
    private val role: String,
    private val ctx: Context,
    private val pass: String,
    private val callback: TerminalEngine.TerminalOutputCallback
) : () -> Unit {
    override fun invoke() {
        // The match is exact and case-sensitive, so VIP goes to promoteWithMaster. Note that the
        // two calls take pass and role in opposite order.
        val r = if (role in listOf("vip","svip","svip1","svip2","svip3","svip4","svip5","uvip","xvip","mvip","hvip","owner"))
            MemberTierGate.setExtraTier(ctx, role, pass)
        else
            MemberRoleStore.promoteWithMaster(ctx, pass, role)
        TerminalEngine.mainHandler.post { 
            val (ok, msg) = r
            callback.onOutput(if (ok) "OK — $msg" else "ERR — $msg")
            // The owner panel opens only when the role is owner and the call succeeded.
            if (ok && role == "owner") callback.onAction("open_owner_panel")
        }
    }
}
