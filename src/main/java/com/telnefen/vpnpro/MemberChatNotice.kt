/*
 * Polls the server's friend book, picks the newest unread incoming message or room invite, and
 * raises one system notification for it. pull runs only on an active, non-trial plan and hands the
 * whole book to FriendLamp. It then compares the chosen item's timestamp with one stored in
 * private preferences, so each item alerts at most once. newestIncoming does the selection, and
 * notify builds the tap target, the text and the sound. Every alert uses the same notification id,
 * so each new one replaces the last.
 */
package com.telnefen.vpnpro

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls unread member messages + incoming room invites
 * and posts a system notification with the TonePack sound.
 */
object MemberChatNotice {

    private const val PREF = "nerd_v_member_chat_v1"
    private const val NOTE_ID = 7714
    private const val KEY_SEEN_AT = "notice_seen_at"
    private const val KEY_READY = "notice_ready"

    private data class Hit(val from: String, val text: String, val at: Long, val room: Boolean = false)

    /** Polls the friends list, feeds FriendLamp and notifies about the newest unseen item. */
    fun pull(ctx: Context) {
        if (!ServerPlan.active(ctx) || ServerPlan.mode(ctx) == "trial") return
        val (code, book) = ServerPlan.friends(
            ctx, "list",
            JSONObject().put("mood", FriendLamp.remembered(ctx))
        )
        /**
         * Any non-2xx status or missing body ends the poll before FriendLamp or the stored
         * timestamp are touched.
         */
        if (code !in 200..299 || book == null) return
        FriendLamp.watch(ctx, book)

        val me = book.optString("me", "")
        val latest = newestIncoming(book, me) ?: return
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // First run only records the current newest item so old messages don't fire
        if (!prefs.getBoolean(KEY_READY, false)) {
            prefs.edit()
                .putBoolean(KEY_READY, true)
                .putLong(KEY_SEEN_AT, latest.at)
                .apply()
            return
        }
        val prevSeen = prefs.getLong(KEY_SEEN_AT, 0L)
        /**
         * The comparison is strict: with 500 stored, an item at 500 is skipped, while one at 501
         * is stored and then shown. Items with no "at" read as 0, so they never pass a stored
         * value of 0 or more.
         */
        if (latest.at <= prevSeen) return
        /**
         * The timestamp is saved before the notification is posted, so a post that fails is not
         * retried on the next poll.
         */
        prefs.edit().putLong(KEY_SEEN_AT, latest.at).apply()
        notify(ctx, latest.from, latest.text, latest.room)
    }

    /**
     * Returns the unread message or invite with the largest "at", or null when there are none.
     * Messages sent by me (compared without case) or with "read" above 0 are skipped; invites are
     * not filtered at all. Because the test is >= and invites are scanned after messages, a tie
     * goes to the later entry: a message and an invite both at 100 yield the invite.
     */
    private fun newestIncoming(book: JSONObject, me: String): Hit? {
        var best: Hit? = null
        val msgs = book.optJSONArray("msgs") ?: JSONArray()
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            val from = m.optString("from")
            if (from.equals(me, true)) continue
            if (m.optLong("read") > 0) continue
            val at = m.optLong("at", 0)
            if (best == null || at >= best.at) best = Hit(from, m.optString("text"), at)
        }
        val invites = book.optJSONArray("invites") ?: JSONArray()
        for (i in 0 until invites.length()) {
            val iv = invites.optJSONObject(i) ?: continue
            val at = iv.optLong("at", 0)
            if (best == null || at >= best.at) {
                best = Hit(
                    iv.optString("from"),
                    "@${iv.optString("from")} toro be room invite kard",
                    at,
                    true
                )
            }
        }
        return best
    }

    private fun notify(ctx: Context, from: String, text: String, room: Boolean) {
        val open = Intent(
            ctx,
            if (room) MemberChatActivity::class.java else FriendThreadActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Only a direct message carries the sender's username; a room invite opens the room
            // screen with no extras.
            if (!room) putExtra("username", from)
        }
        // NOTE_ID is reused as the request code together with FLAG_UPDATE_CURRENT, so each new
        // alert overwrites the extras of the previous pending intent instead of creating a second
        // one.
        val pi = PendingIntent.getActivity(
            ctx, NOTE_ID, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A sender given as " @x" is shown as "x", and the preview is cut to at most 180
        // characters.
        val who = from.trim().removePrefix("@")
        val preview = text.take(180)
        val title = if (LanguageManager.isEnglish(ctx)) {
            "$who ${if (room) "invited you" else "sent a message"}"
        } else {
            "$who ${if (room) "دعوتت کرد" else "پیام داد"}"
        }
        AgentChatBus.ensureChannel(ctx)
        val n = NotificationCompat.Builder(ctx, "nerd_v_agent_chat").apply {
            NotifyBrand.apply(ctx, this)
        }
            .setContentTitle(title)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$who\n$preview"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Posting can throw SecurityException when notification permission is denied; the
        // exception is swallowed, and the sound still plays afterwards.
        try { NotificationManagerCompat.from(ctx).notify(NOTE_ID, n) } catch (_: SecurityException) {}
        try { TonePack.playNotif(ctx) } catch (_: Exception) {}
    }
}
