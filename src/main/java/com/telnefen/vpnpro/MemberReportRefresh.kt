/*
 * Polls the chat bus, builds the member report for the nickname currently typed in etNick, and
 * shows it with the price line on the UI thread.
 */
package com.telnefen.vpnpro

import android.widget.TextView

class MemberReportRefresh(
    private val activity: OwnerPromoteActivity,
    private val tvMembers: TextView
) : () -> Unit {
    override fun invoke() {
        AgentChatBus.pollIncoming(activity)
        val report = UsageLedger.memberReport(activity, activity.etNick.text.toString())
        activity.runOnUiThread {
            tvMembers.text = report + "\n" + UsageLedger.priceLine()
        }
    }
}
