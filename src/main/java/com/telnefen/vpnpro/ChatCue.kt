/*
 * Parses chat message text for play cues, whispers and @mentions, and builds small overlay and
 * dialog views for the chat screen. pretty and tryPlay share the two cue patterns: pretty only
 * rewrites the text for display, while tryPlay searches on a worker thread and returns to the UI
 * thread to open UniversalPlayerActivity or show a toast. conceal and mentionMine share the
 * whisper pattern and compare names case-insensitively. allRead judges read receipts from room and
 * message JSON, and stickers shows an emoji grid in an AlertDialog.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Chat cue helpers: recognises @playmusic / @radio play cues, whispers
 * (@target || text) and @mentions, plus small chat UI pieces.
 */
object ChatCue {

    private val music = Regex("""(?i)^@playmusic\s+(.+?)\s+-\s+(.+)$""")
    private val radio = Regex("""(?i)^@radio\s+play\s+(.+)$""")

    /** A readable preview of a cue message. */
    fun pretty(raw: String): String {
        val t = raw.trim()
        // For example, "@PlayMusic Queen - Bohemian" becomes "▶ Queen - Bohemian"; text that
        // matches neither cue comes back trimmed but otherwise unchanged.
        music.matchEntire(t)?.let { return "▶ ${it.groupValues[1].trim()} - ${it.groupValues[2].trim()}" }
        radio.matchEntire(t)?.let { return "📻 ${it.groupValues[1].trim()}" }
        return t
    }

    /** If the message is a play cue, start the tune locally. Returns true if handled. */
    fun tryPlay(act: Activity, raw: String): Boolean {
        val text = raw.trim()
        music.matchEntire(text)?.let { m ->
            val artist = m.groupValues[1].trim(); val title = m.groupValues[2].trim()
            // The search runs off the main thread, and tryPlay returns true at once, before any
            // result arrives.
            thread(name = "chat-music") {
                // A thrown exception becomes null, so failures reach the same toast as an empty
                // search; only the first hit is used.
                val hit = try { DirectMp3Portals.search("$artist $title").firstOrNull() } catch (_: Exception) { null }
                act.runOnUiThread {
                    // The activity may be closing by the time the search finishes, so nothing is
                    // started or shown then.
                    if (act.isFinishing) return@runOnUiThread
                    if (hit != null && hit.url.isNotBlank()) {
                        act.startActivity(Intent(act, UniversalPlayerActivity::class.java).apply {
                            putExtra("EXTRA_STREAM_URL", hit.url)
                            putExtra("EXTRA_STREAM_TITLE", "$artist - $title")
                            putExtra("EXTRA_IS_VIDEO", false)
                            // The music cue passes filter 4, while the radio cue passes 3.
                            putExtra("EXTRA_FILTER", 4)
                        })
                    } else Toast.makeText(act, "Ahang peyda nashod", Toast.LENGTH_LONG).show()
                }
            }; return true
        }
        radio.matchEntire(text)?.let { m ->
            val name = m.groupValues[1].trim()
            thread(name = "chat-radio") {
                // searchWorld, which also takes the activity, is tried only when search returns no
                // station.
                val st = try { RadioEngine.search(name).firstOrNull() ?: RadioEngine.searchWorld(act, name).firstOrNull() } catch (_: Exception) { null }
                act.runOnUiThread {
                    if (act.isFinishing) return@runOnUiThread
                    if (st != null && st.streamUrl.isNotBlank()) {
                        act.startActivity(Intent(act, UniversalPlayerActivity::class.java).apply {
                            putExtra("EXTRA_STREAM_URL", st.streamUrl)
                            putExtra("EXTRA_STREAM_TITLE", st.nameEn)
                            putExtra("EXTRA_IS_VIDEO", false)
                            putExtra("EXTRA_FILTER", 3)
                        })
                    } else Toast.makeText(act, "Station peyda nashod", Toast.LENGTH_LONG).show()
                }
            }; return true
        }
        // Neither cue matched, so the caller should treat the text as an ordinary message.
        return false
    }

    // ---- whisper (@target || text) ----
    private val whisper = Regex("""^@(\S+)\s*\|\|\s*([\s\S]+)$""")
    /** true if this whisper should be hidden from me (me is neither sender nor target). */
    fun conceal(text: String, author: String, me: String): Boolean {
        val m = whisper.matchEntire(text.trim()) ?: return false   // not a whisper -> show
        // The group may itself begin with "@", as in "@@bob || hi", so one more prefix is stripped
        // before comparing.
        val target = m.groupValues[1].removePrefix("@")
        // For "@bob || hi" sent by alice, the result is true for carol, but false for alice and
        // for bob.
        return !author.equals(me, true) && !target.equals(me, true)
    }

    // ---- @mention ----
    fun mentionMine(text: String, me: String): Boolean {
        // A blank own name never counts as mentioned.
        if (me.isBlank()) return false
        val t = text.trim()
        // a whisper counts only if it is addressed to me
        whisper.matchEntire(t)?.let { return it.groupValues[1].removePrefix("@").equals(me, true) }
        // The word boundary keeps "@bob" from matching inside "@bobby", while "hi @Bob!" still
        // matches.
        return Regex("""(?i)@${Regex.escape(me)}\b""").containsMatchIn(t)
    }
    fun flash(act: Activity, from: String) {
        // The toast-like label is added to the activity's content frame; without a window the call
        // does nothing.
        val root = act.window?.decorView?.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Density turns dp into pixels, so 18dp padding at density 2 becomes 36px.
        val d = act.resources.displayMetrics.density
        val tv = TextView(act).apply {
            text = "@$from tagged you"; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD; gravity = android.view.Gravity.CENTER
            setPadding((18 * d).toInt(), (14 * d).toInt(), (18 * d).toInt(), (14 * d).toInt())
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 18f * d; setColor(0xEE1A1030.toInt()); setStroke((1 * d).toInt(), 0xFFB026FF.toInt())
            }
        }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER)
        root.addView(tv, lp)
        // The label is removed after 2.6 seconds through the view's own message queue.
        tv.postDelayed({ root.removeView(tv) }, 2600L)
    }

    // ---- read-by-everyone detection ----
    fun allRead(room: org.json.JSONObject?, line: org.json.JSONObject): Boolean {
        if (room == null) return false
        // explicit flag first, else require reads from all other members
        if (line.optBoolean("all_read", false)) return true
        val memArr = room.optJSONArray("members"); val n = memArr?.length() ?: 0
        // With zero or one member, a positive numeric "read" field decides instead.
        if (n <= 1) return line.optLong("read") > 0L
        // "seen" is used when present; otherwise "reads" is read.
        val readBy = line.optJSONArray("seen") ?: line.optJSONArray("reads")
        // With 4 members, at least 3 reader entries are needed.
        return readBy != null && readBy.length() >= (n - 1).coerceAtLeast(1)
    }

    /** Simple emoji sticker sheet (3 packs). Tapping passes the emoji to onPick and closes the sheet. */
    fun stickers(act: Activity, onPick: (String) -> Unit) {
        val d = act.resources.displayMetrics.density
        val grid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL
            setPadding((12*d).toInt(),(8*d).toInt(),(12*d).toInt(),(8*d).toInt()) }
        val packs = listOf(
            "Yahoo" to listOf("😎","😂","❤️","🌹","👍","🔥","⭐","🎉","😢","😡","🙏","💯"),
            "Neon" to listOf("💜","💙","💚","💛","🧡","🖤","🤍","✨","🌈","💎","👑","⚡"),
            "Music" to listOf("🎵","🎶","🎤","🎧","🎸","🎹","📻","💿","🕺","💃","🥁","🎺") )
        for ((title, em) in packs) {
            grid.addView(TextView(act).apply { text = title; setTextColor(0xFFB026FF.toInt()); textSize = 12f
                typeface = android.graphics.Typeface.DEFAULT_BOLD })
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            for (e in em) row.addView(TextView(act).apply { text = e; textSize = 22f
                setPadding((6*d).toInt(),(6*d).toInt(),(6*d).toInt(),(6*d).toInt())
                setOnClickListener { onPick(e) } })
            grid.addView(row)
        }
        val dlg = androidx.appcompat.app.AlertDialog.Builder(act).setTitle("Stickers").setView(grid)
            .setNegativeButton("Close", null).create()
        // Title labels are not LinearLayouts and are skipped; each emoji's earlier listener is
        // replaced by one that also dismisses, which needs the dialog to exist first.
        for (i in 0 until grid.childCount) (grid.getChildAt(i) as? LinearLayout)?.let { r ->
            for (j in 0 until r.childCount) r.getChildAt(j).setOnClickListener {
                // A blank label skips onPick but still closes the dialog.
                val e = (it as? TextView)?.text?.toString() ?: ""; if (e.isNotBlank()) onPick(e); dlg.dismiss() } }
        dlg.show()
    }
}
