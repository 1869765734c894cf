/*
 * Polls the chat bus, then shows the owner desk text followed by recent WATCH messages, writing to
 * the view through runOnUiThread.
 */
package com.telnefen.vpnpro

import android.widget.TextView

class DeskRefresh(
    private val activity: OwnerPromoteActivity,
    private val tvDesk: TextView
) : () -> Unit {
    override fun invoke() {
        AgentChatBus.pollIncoming(activity)
        // Keeps at most the last 12 messages starting with WATCH, each formatted as @nick: text,
        // with a fixed notice when none match.
        val watch = AgentChatBus.inbox(activity)
            .filter { it.text.startsWith("WATCH") }
            .takeLast(12)
            .joinToString("\n") { "@${it.nick}: ${it.text}" }
            .ifBlank { "هشداری نرسیده" }
        activity.runOnUiThread {
            tvDesk.text = activity.ownerDeskText() + "\n" + watch
        }
    }
}
