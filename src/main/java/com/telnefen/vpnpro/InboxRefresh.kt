/*
 * Polls the chat bus, raises notifications for member messages in that poll, and shows the agent
 * nickname above the last 12 member messages.
 */
package com.telnefen.vpnpro

import android.widget.TextView

class InboxRefresh(
    private val activity: OwnerPromoteActivity,
    private val tvInbox: TextView,
    private val me: String
) : () -> Unit {
    override fun invoke() {
        val fresh = AgentChatBus.pollIncoming(activity)
        // Only the batch returned by this poll is notified, while the display below reads the
        // whole inbox.
        AgentChatBus.notifyNew(activity, fresh.filter { it.fromMember })
        val inbox = AgentChatBus.inbox(activity)
            .filter { it.fromMember }
            .takeLast(12)
            .joinToString("\n") { "@${it.nick}: ${it.text}" }
            .ifBlank { "پیامی نرسیده" }
        activity.runOnUiThread {
            tvInbox.text = "Agent = @$me\n$inbox"
        }
    }
}
