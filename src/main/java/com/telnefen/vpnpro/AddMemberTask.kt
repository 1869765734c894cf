/*
 * Adds a user to a room shared with the current peer, using two server calls. The first invite
 * call sends the peer and a title. The rooms list in its reply is searched for that title to get a
 * room id. The second invite call adds the user to that id. Each outcome is shown as a toast
 * posted through activity.ui.
 */
package com.telnefen.vpnpro

import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

class AddMemberTask(private val activity: FriendThreadActivity, private val title: String, private val who: String, private val en: Boolean) : Function0<Unit> {
    override fun invoke() {
        val r = ServerPlan.friends(
            activity,
            "invite",
            JSONObject().put("username", activity.peer).put("title", title)
        )
        // Failure means either no reply body or a status outside 2xx, and it shows the server's
        // detail text.
        if (r.second == null || r.first !in 200..299) {
            activity.ui.post {
                Toast.makeText(
                    activity,
                    activity.serverDetail(r.second),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        val rooms = r.second?.optJSONArray("rooms") ?: JSONArray()
        var rid = ""
        for (i in 0 until rooms.length()) {
            val o = rooms.optJSONObject(i)
            // The title match ignores case, and the loop keeps overwriting rid, so when several
            // rooms match, the last one wins.
            if (o != null && o.optString("title").equals(title, true)) rid = o.optString("id")
        }
        // A blank id means no room matched or the matching room had no id, so the second call is
        // skipped.
        if (rid.isBlank()) {
            activity.ui.post {
                Toast.makeText(
                    activity,
                    if (en) "Room did not open" else "اتاق باز نشد",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        val added = ServerPlan.friends(
            activity,
            "invite",
            JSONObject().put("id", rid).put("username", who)
        )
        activity.ui.post {
            if (added.second != null && added.first in 200..299) {
                Toast.makeText(
                    activity,
                    if (en) "Added @" + who else "اضافه شد @" + who,
                    Toast.LENGTH_SHORT
                ).show()
            } else Toast.makeText(activity, activity.serverDetail(added.second), Toast.LENGTH_LONG)
                .show()
        }
    }
}
