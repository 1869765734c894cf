/*
 * Shows a scrolling dialog of the playlists kept by PlaylistStore, with each label in English or
 * in the other language depending on LanguageManager. The local paint function rebuilds the rows
 * from the store after each change. Tapping a row opens openPlaylist, long-pressing it marks that
 * playlist as best, and the last row prompts for a name to create a new playlist. openPlaylist
 * lists track titles, starts UniversalPlayerActivity with a track's url and title extras, and
 * offers a form that appends a track to the store.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

object PlaylistHub {
    fun show(act: Activity) {
        // The language is read once here, so every label in this dialog and its callbacks uses the
        // same choice.
        val en = LanguageManager.isEnglish(act)
        val scroll = ScrollView(act)
        // The title sits at child index 0 and the best label at index 1, and paint keeps exactly
        // those two.
        val c = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B1622.toInt())
            setPadding(36, 28, 36, 36)
        }
        scroll.addView(c)
        c.addView(TextView(act).apply {
            text = if (en) "Playlists" else "پلی‌لیست‌ها"
            setTextColor(0xFFFFD700.toInt()); textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        })
        // paint does not rebuild this label, so it shows the best playlist as it was when the
        // dialog opened.
        val best = PlaylistStore.best(act)
        c.addView(TextView(act).apply {
            text = (if (en) "Best: " else "بهترین: ") + (best?.name ?: "-")
            setTextColor(0xFF00FF88.toInt()); textSize = 13f; setPadding(0, 12, 0, 8)
        })

        // Rebuilds everything below the two header views
        fun paint() {
            // Strips everything after the two headers. For example, three playlists plus the add
            // row make 6 children, and the loop removes 4 of them.
            while (c.childCount > 2) c.removeViewAt(2)
            PlaylistStore.all(act).forEach { pl ->
                val row = TextView(act).apply {
                    // Compares against the stored best id on every repaint, so the star moves as
                    // soon as setBest runs.
                    text = "• ${pl.name} (${pl.tracks.size})" + if (pl.id == PlaylistStore.bestId(act)) " ★" else ""
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; setPadding(0, 14, 0, 14)
                    setOnClickListener { openPlaylist(act, pl.id) }
                    setOnLongClickListener {
                        PlaylistStore.setBest(act, pl.id)
                        Toast.makeText(act, if (en) "Best set" else "بهترین شد", Toast.LENGTH_SHORT).show()
                        // Repainting redraws the star. Returning true consumes the long-press so
                        // the tap handler does not also fire.
                        paint(); true
                    }
                }
                c.addView(row)
            }
            c.addView(TextView(act).apply {
                text = if (en) "+ New playlist" else "+ پلی‌لیست جدید"
                setTextColor(0xFFB026FF.toInt()); textSize = 15f; setPadding(0, 20, 0, 8)
                setOnClickListener {
                    val et = EditText(act).apply { hint = if (en) "Name" else "نام" }
                    AlertDialog.Builder(act).setTitle(if (en) "New playlist" else "پلی‌لیست جدید").setView(et)
                        .setPositiveButton(if (en) "Create" else "بساز") { _, _ ->
                            PlaylistStore.create(act, et.text.toString()); paint()
                        }.setNegativeButton(if (en) "Cancel" else "لغو", null).show()
                }
            })
        }
        // Rows must be filled before the dialog is shown.
        paint()
        AlertDialog.Builder(act).setView(scroll).setPositiveButton(if (en) "Close" else "بستن", null).show()
    }

    private fun openPlaylist(act: Activity, id: String) {
        val en = LanguageManager.isEnglish(act)
        // Reads the playlist fresh from the store by id, and returns without showing anything if
        // it no longer exists.
        val pl = PlaylistStore.all(act).find { it.id == id } ?: return
        // An empty playlist gets one placeholder item, and tapping it finds no track because
        // getOrNull returns null.
        val names = pl.tracks.map { it.title }.ifEmpty { listOf(if (en) "(empty)" else "(خالی)") }.toTypedArray()
        AlertDialog.Builder(act).setTitle(pl.name)
            .setItems(names) { _, which ->
                val t = pl.tracks.getOrNull(which) ?: return@setItems
                // Tracks with a blank url are ignored on tap.
                if (t.url.isBlank()) return@setItems
                try {
                    val pi = android.content.Intent(act, UniversalPlayerActivity::class.java).apply {
                        putExtra("url", t.url); putExtra("title", t.title)
                    }
                    act.startActivity(pi)
                } catch (e: Exception) {
                    Toast.makeText(act, t.url, Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton(if (en) "Add URL" else "افزودن لینک") { _, _ ->
                val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 20, 40, 10) }
                val nameEt = EditText(act).apply { hint = if (en) "Title" else "عنوان" }
                val urlEt = EditText(act).apply { hint = "https://..." }
                box.addView(nameEt); box.addView(urlEt)
                AlertDialog.Builder(act).setTitle(if (en) "Add track" else "افزودن ترک").setView(box)
                    .setPositiveButton(if (en) "Add" else "افزودن") { _, _ ->
                        PlaylistStore.addTrack(act, id, PlaylistTrack(nameEt.text.toString().ifBlank { "Track" }, urlEt.text.toString().trim()))
                    }.setNegativeButton(if (en) "Cancel" else "لغو", null).show()
            }
            .setNegativeButton(if (en) "Close" else "بستن", null).show()
    }
}
