package com.telnefen.vpnpro

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.util.Locale

/**
 * The friend online lamp.
 *
 * A small dot beside each friend's name: green when they are online, blue when idle,
 * red when busy, purple when ready, and an invisible placeholder when no mood is known.
 *
 * A notification fires only when a friend newly shows up as online or ready, and the
 * first poll only learns the baseline so every friend who is already online does not
 * chime at once.
 */
object FriendLamp {

    private const val PREF = "nerd_v_friend_lamp_v1"
    private const val KNOWN = "known_moods"
    private const val SELF = "self_mood"

    fun remember(ctx: Context, mood: String) {
        val clean = mood.trim().lowercase()
        // Unrecognised moods are ignored, so the stored mood stays as it was.
        if (clean !in setOf("online", "idle", "ready", "busy")) return
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(SELF, clean).apply()
    }

    /**
     * Falls back to "online" when no mood has been stored yet.
     */
    fun remembered(ctx: Context): String =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(SELF, "online") ?: "online"

    /** The mood string for one friend out of the book, or "" when none is known. */
    fun mood(book: JSONObject, name: String): String {
        // The explicit lamp map wins.
        val lamp = book.optJSONObject("lamp")
        if (lamp != null) {
            for (key in lamp.keys()) {
                // Names match case-insensitively, and a lamp value outside the four moods falls
                // through to presence.
                if (key.equals(name, ignoreCase = true)) {
                    val v = lamp.optString(key).lowercase()
                    if (v in setOf("online", "idle", "ready", "busy")) return v
                }
            }
        }
        // Fallback: a map of names to an online flag.
        val presence = book.optJSONObject("presence")
        if (presence != null) {
            for (key in presence.keys()) {
                // Only a true flag counts; presence never yields idle, busy or ready.
                if (key.equals(name, ignoreCase = true) && presence.optBoolean(key, false)) return "online"
            }
        }
        return ""
    }

    /** Green online, red busy, blue idle, purple ready. */
    fun color(mood: String): Int = when (mood) {
        "online" -> 0xFF00E676.toInt()
        "busy" -> 0xFFFF5252.toInt()
        "idle" -> 0xFF42A5F5.toInt()
        "ready" -> 0xFFB388FF.toInt()
        else -> 0
    }

    /** A two-part dot: the hard core colour with a same-colour halo around it. */
    fun dot(ctx: Context): FrameLayout {
        val d = ctx.resources.displayMetrics.density
        val px = (16 * d).toInt()
        val corePx = (8 * d).toInt()
        val frame = FrameLayout(ctx).apply {
            // The frame is 16dp square with an 8dp gap after it, and it must sit in a
            // LinearLayout.
            layoutParams = LinearLayout.LayoutParams(px, px).apply { marginEnd = (8 * d).toInt() }
        }
        // Outer glow ring: same colour as the core, very soft.
        val ring = View(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(px, px)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
            }
            // paint() finds both layers by these tags.
            tag = "halo"
        }
        frame.addView(ring)
        val core = View(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(corePx, corePx).apply {
                gravity = android.view.Gravity.CENTER
            }
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
            }
            tag = "core"
        }
        frame.addView(core)
        return frame
    }

    fun paint(dot: FrameLayout, mood: String) {
        val color = color(mood)
        val ring = dot.findViewWithTag<View>("halo")
        val core = dot.findViewWithTag<View>("core")
        // INVISIBLE rather than GONE keeps the 16dp slot, so names stay aligned.
        if (mood.isBlank() || color == 0) {
            dot.visibility = View.INVISIBLE
            return
        }
        dot.visibility = View.VISIBLE
        (ring?.background as? android.graphics.drawable.GradientDrawable)
            ?.setColor((0x55 shl 24) or (color and 0xFFFFFF))
        (core?.background as? android.graphics.drawable.GradientDrawable)?.setColor(color)
    }

    /**
     * Compare this fetch against the last one and announce anybody who just came online.
     * Idle and busy edges are not announced.
     */
    fun watch(ctx: Context, book: JSONObject) {
        val friends = book.optJSONArray("friends") ?: return
        val prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be changed in place, so it is copied.
        val known = (prefs.getStringSet(KNOWN, emptySet()) ?: emptySet()).toMutableSet()
        // The first call only records the baseline and announces nobody.
        val firstLook = !prefs.getBoolean("lamp_ready", false)
        var fired = false
        for (i in 0 until friends.length()) {
            val name = friends.optString(i).takeIf { it.isNotBlank() } ?: continue
            val nowMood = mood(book, name)
            val key = name.lowercase() + "=" + nowMood
            val wasOnline = known.any {
                it.startsWith(name.lowercase() + "=online") || it.startsWith(name.lowercase() + "=ready")
            }
            // A friend whose mood is unknown is dropped, so they chime again when they next appear
            // online.
            known.removeAll { it.startsWith(name.lowercase() + "=") }
            if (nowMood.isNotBlank()) known.add(key)
            if (!firstLook && !wasOnline && (nowMood == "online" || nowMood == "ready")) {
                notifyOnline(ctx, name)
                fired = true
            }
        }
        // The baseline is saved before the sound plays, so a failing tone cannot cause repeat
        // alerts.
        prefs.edit().putStringSet(KNOWN, known).putBoolean("lamp_ready", true).apply()
        if (fired) {
            try {
                // One sound per poll, however many friends came online.
                TonePack.playNotif(ctx)
            } catch (_: Exception) {
            }
        }
    }

    private fun notifyOnline(ctx: Context, name: String) {
        val who = name.trim().removePrefix("@")
        if (who.isBlank()) return
        val launch = Intent(ctx, FriendThreadActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("username", who)
        }
        // The ID falls between 7800 and 8055, and a friend keeps the same ID across polls, so a
        // new alert replaces that friend's earlier one.
        val id = 7800 + (who.lowercase().hashCode() and 0xFF)
        // FLAG_UPDATE_CURRENT refreshes the extras on the PendingIntent this request code already
        // holds.
        val pi = PendingIntent.getActivity(
            ctx, id, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = if (LanguageManager.isEnglish(ctx)) "$who is online" else "$who آنلاین شد"
        val body = if (LanguageManager.isEnglish(ctx))
            "Friend $who just came online" else "دوستت $who همین الان آنلاین شد"
        AgentChatBus.ensureChannel(ctx)
        val n = NotificationCompat.Builder(ctx, "nerd_v_agent_chat")
        NotifyBrand.apply(ctx, n)
        n.setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$title\n$body"))
            .setColor(color("online"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
        // A SecurityException from notify is swallowed, so it cannot stop the rest of the poll.
        try {
            NotificationManagerCompat.from(ctx).notify(id, n.build())
        } catch (_: SecurityException) {
        }
    }
}
