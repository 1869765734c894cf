/*
 * Builds a scrolling, code-only screen that lists AppBookBank chapters in English or in the other
 * language, as chosen by LanguageManager. An optional EXTRA_FILTER string narrows the list through
 * AppBookBank.find, while a blank or absent extra shows every chapter. The local helpers h and
 * note append headings and paragraphs to one vertical box, so views appear in the order they are
 * called. Opening the screen bumps a usage stat and then runs achievement evaluation.
 */
package com.telnefen.vpnpro

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AppBookActivity : AppCompatActivity() {
    companion object { const val EXTRA_FILTER = "extra_book_filter" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isEn = LanguageManager.isEnglish(this)
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(0xFF070A12.toInt())
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        // setPadding takes raw pixels here, not dp, so the spacing changes with screen density.
        box.setPadding(18, 16, 18, 32)
        scroll.addView(box)
        setContentView(scroll)

        // Section heading
        fun h(v: String, color: Int = 0xFF00E5FF.toInt()) {
            val tv = TextView(this)
            tv.text = v
            tv.setTextColor(color)
            tv.textSize = 15f
            tv.setPadding(0, 16, 0, 6)
            tv.setTypeface(null, Typeface.BOLD)
            box.addView(tv)
        }

        // Body paragraph
        fun note(v: String) {
            val tv = TextView(this)
            tv.text = v
            tv.setTextColor(0xFF9BB0C0.toInt())
            tv.textSize = 12.5f
            tv.setPadding(0, 0, 0, 8)
            tv.setLineSpacing(0f, 1.15f)
            box.addView(tv)
        }

        // The close text is the first child of the box, so it sits above the title and scrolls
        // away with the content. Tapping it finishes the activity.
        val close = TextView(this)
        close.text = if (isEn) "← Close" else "← بستن"
        close.setTextColor(0xFF88A0B8.toInt())
        close.textSize = 14f
        close.setOnClickListener { finish() }
        box.addView(close)

        val title = TextView(this)
        title.text = if (isEn) "NERD_V · App Book" else "NERD_V · کتاب اپ"
        title.setTextColor(0xFFE8FFEF.toInt())
        title.textSize = 20f
        title.setTypeface(null, Typeface.BOLD)
        title.setPadding(0, 8, 0, 4)
        box.addView(title)

        note(if (isEn) "Secret corner · CMD: book · Not in main menus on purpose." else "گوشه\u0654 مخفی · CMD: book · عمدا\u064b تو منوی اصلی نیست.")

        // orEmpty turns a missing extra into "", which isBlank treats the same as a
        // whitespace-only filter, so all chapters are shown.
        val filter = intent.getStringExtra(EXTRA_FILTER).orEmpty()
        val chapters = if (filter.isBlank()) AppBookBank.all() else AppBookBank.find(filter)
        // When no chapter is returned, a single note replaces the chapter list, and the footer
        // section below is still added.
        if (chapters.isEmpty()) {
            note(if (isEn) "No chapter matched." else "فصلی پیدا نشد.")
        } else {
            for (c in chapters) {
                // Each chapter gets a heading with its icon and localized title, followed by its
                // localized body.
                h("${c.icon} ${if (isEn) c.titleEn else c.titleFa}")
                note(if (isEn) c.bodyEn else c.bodyFa)
            }
        }

        h(if (isEn) "Also try" else "همچنین", 0xFFFFD54F.toInt())
        note("CMD → secrets | codes | phone\nCMD → test engine")
        // The stat is bumped before evaluateAndAnnounce, so the new count is already stored when
        // evaluation runs.
        UserProgressStore.bumpStat(this, "open_app_book", 1)
        AchievementEngine.evaluateAndAnnounce(this)
    }
}
