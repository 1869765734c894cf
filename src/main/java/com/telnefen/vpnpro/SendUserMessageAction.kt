/*
 * Sends one chat message on the calling thread, then updates VipChatActivity through its ui
 * handler. An owner replies with body to the member named by target; anyone else sends msg to the
 * agent. A successful send is remembered and confirmed in the chat, and a failure adds an error
 * line.
 */
package com.telnefen.vpnpro

import android.media.ToneGenerator
import android.view.View

internal class SendUserMessageAction(
    private val owner: Boolean,
    private val activity: VipChatActivity,
    private val body: String,
    private val target: String,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        val ok = if (owner) {
            AgentChatBus.replyToMembers(activity, body, target)
        } else {
            AgentChatBus.sendToAgent(activity, msg)
        }
        if (ok) {
            // fromMember is true only for non-owner sends, which matches the text that was sent.
            AgentChatBus.rememberOutgoing(activity, if (owner) body else msg, fromMember = !owner)
        }
        activity.ui.post {
            activity.tvTypingIndicator.visibility = View.GONE
            if (ok) {
                if (owner) {
                    activity.addAgentMessage("جواب رفت برای @$target", false, UserProfileStore.getUserId(activity))
                } else {
                    activity.addAgentMessage("پیامت رسید به Agent. اگر آنلاین باشه همین\u200cجا جواب می\u200cده.", false)
                    // Non-owners also get a locally generated answer, which is added only when it
                    // is not blank.
                    activity.generateSmartAnswer(msg)
                        .takeIf { it.isNotBlank() }
                        ?.let { activity.addAgentMessage(it, false) }
                }
                activity.playTone(ToneGenerator.TONE_PROP_BEEP2)
            } else {
                activity.addAgentMessage("ارسال نشد (شبکه/ntfy). واتساپ Agent: +44 7700900123", false)
            }
        }
    }
}
