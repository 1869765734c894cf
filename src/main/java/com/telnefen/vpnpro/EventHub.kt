/*
 * Stores in-app events as a JSON array in shared preferences and shows them in a scrollable
 * dialog. all writes five built-in events only when the key is absent, then parses the stored
 * string into AppEvent objects. show calls all and picks Persian or English titles and bodies from
 * LanguageManager.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

object EventHub {
    private const val PREF = "nerd_v_events_v1"
    private const val KEY = "events"

    /**
     * Arguments are positional: id, Persian title, English title, Persian time text, Persian body,
     * English body, matching the JSON keys written in all.
     */
    private fun seed(): List<AppEvent> = listOf(
        AppEvent("e1", "شب ترند موزیک", "Trend Music Night", "هر شب ۲۳:۰۰", "لیست Trend Music رفرش روزانه می‌شود.", "Trend Music refreshes daily."),
        AppEvent("e2", "جایزه رکورد رادیو", "Radio Record Bonus", "این هفته", "هر ۱۰ رکورد موفق = سکه نقره بیشتر.", "Every 10 successful records = extra Silver."),
        AppEvent("e3", "باشگاه VIP", "VIP Lounge tease", "به‌زودی", "چت SVIP بعد از سرور می‌آید.", "SVIP chat after server."),
        AppEvent("e4", "اسکن مدیا", "Media Scan day", "امروز", "پوشه‌های Music/Download/Movies را اسکن کن.", "Scan Music/Download/Movies folders."),
        AppEvent("e5", "تبدیل سکه", "Coin convert", "همیشه", "۱۰۰ نقره = ۱ طلا، ۱۰۰ طلا = ۱ الماس.", "100 Silver=1 Gold, 100 Gold=1 Diamond.")
    )

    fun all(ctx: Context): List<AppEvent> {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Seeding happens once; a stored empty array still counts as present, so it is not
        // reseeded.
        if (!sp.contains(KEY)) {
            val arr = JSONArray()
            seed().forEach {
                arr.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("titleFa", it.titleFa)
                        .put("titleEn", it.titleEn)
                        .put("whenFa", it.whenFa)
                        .put("bodyFa", it.bodyFa)
                        .put("bodyEn", it.bodyEn)
                )
            }
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // read just below already sees the seeded string.
            sp.edit().putString(KEY, arr.toString()).apply()
        }
        val arr = JSONArray(sp.getString(KEY, "[]") ?: "[]")
        val out = mutableListOf<AppEvent>()
        for (i in 0 until arr.length()) {
            // A missing object or id throws here, while the other fields fall back to empty
            // strings through optString.
            val o = arr.getJSONObject(i)
            out.add(
                AppEvent(
                    o.getString("id"),
                    o.optString("titleFa"),
                    o.optString("titleEn"),
                    o.optString("whenFa"),
                    o.optString("bodyFa"),
                    o.optString("bodyEn")
                )
            )
        }
        return out
    }

    fun show(act: Activity) {
        val en = LanguageManager.isEnglish(act)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B1622.toInt())
            setPadding(36, 28, 36, 36)
        }
        box.addView(TextView(act).apply {
            text = if (en) "In-app events" else "ایونت‌های داخل اپ"
            setTextColor(0xFFFFD700.toInt())
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        all(act).forEach { e ->
            box.addView(TextView(act).apply {
                // Each event shows three lines: title, time text and body; the time text is
                // Persian-only and appears in both languages.
                text = "${if (en) e.titleEn else e.titleFa}\n${e.whenFa}\n${if (en) e.bodyEn else e.bodyFa}"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 13.5f
                setPadding(0, 16, 0, 8)
            })
        }
        // A ScrollView takes one child, so the whole box goes in as one view; the null button
        // listener simply dismisses the dialog.
        val scroll = ScrollView(act).apply { addView(box) }
        AlertDialog.Builder(act)
            .setView(scroll)
            .setPositiveButton(if (en) "Close" else "بستن", null)
            .show()
    }
}
