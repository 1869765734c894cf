/*
 * Pulls the thread list from the server and hands it to the activity on the UI thread. Before each
 * stage, the task checks that gen still equals activity.pollGen and that the activity is not
 * finishing, and it stops otherwise. When markRead is set and unread incoming items are present, a
 * read call follows. A successful reply from that call replaces the list and counts as a full
 * load. The finally block clears inFlight on every exit.
 */
package com.telnefen.vpnpro

import org.json.JSONObject

class PullTask(
    private val gen: Int,
    private val activity: FriendThreadActivity,
    private val full: Boolean,
    private val markRead: Boolean
) : Function0<Unit> {
    override fun invoke() {
        try {
            if (gen != activity.pollGen || activity.isFinishing) return
            val body = JSONObject().put("mood", FriendLamp.remembered(activity))
            // Only incremental pulls send since, and only once serverNow is above zero.
            if (!full && activity.serverNow > 0L) body.put("since", activity.serverNow)
            val fetch = ServerPlan.friends(activity, "list", body)
            if (gen != activity.pollGen || activity.isFinishing) return
            val listBody = fetch?.second ?: return
            if (fetch.first !in 200..299) return
            var data = listBody
            var loaded = full
            if (markRead && activity.incomingUnread(data)) {
                val read = ServerPlan.friends(
                    activity,
                    "read",
                    JSONObject().put("username", activity.peer)
                )
                if (gen != activity.pollGen || activity.isFinishing) return
                val refreshed = read?.second
                if (refreshed != null && read.first in 200..299) {
                    data = refreshed
                    loaded = true
                }
            }
            val applyLoaded = loaded
            activity.ui.post {
                if (gen != activity.pollGen || activity.isFinishing) return@post
                val beforeCount = activity.lastCount
                activity.absorb(data, applyLoaded)
                if (applyLoaded) activity.lastFullMs = System.currentTimeMillis()
                activity.paintPeerStatus()
                // The first flag is true when lastCount was negative before absorb or when the
                // message count grew.
                activity.syncBubbles(
                    beforeCount < 0 || activity.messageCount(activity.book) > beforeCount,
                    applyLoaded
                )
            }
        } finally {
            activity.inFlight.set(false)
        }
    }
}
