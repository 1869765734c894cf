package com.telnefen.vpnpro

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * English ⇄ Persian dictionary over DictBank: word of the day, lookup (local pack, then online),
 * browse by letter and free-text translation. Extra "dict_word" looks a word up at once.
 */
class DictionaryActivity : AppCompatActivity() {

    private var isEn = false
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var results: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEn = LanguageManager.isEnglish(this)
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(0xFF070A12.toInt())
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(18, 16, 18, 32)
        scroll.addView(box)
        setContentView(scroll)

        box.addView(TextView(this).apply {
            text = if (isEn) "← Close" else "← بستن"
            setTextColor(0xFF88A0B8.toInt()); textSize = 14f
            setOnClickListener { finish() }
        })
        box.addView(TextView(this).apply {
            text = if (isEn) "📖 Dictionary EN ⇄ FA" else "📖 دیکشنری انگلیسی ⇄ فارسی"
            setTextColor(0xFFE8FFEF.toInt()); textSize = 20f; setTypeface(null, Typeface.BOLD)
        })

        val w = DictBank.wordOfDay()
        box.addView(TextView(this).apply {
            text = (if (isEn) "Word of the day: " else "کلمهٔ روز: ") + "${w.en} = ${w.fa}"
            setTextColor(0xFFFFD700.toInt()); textSize = 13f; setPadding(0, 12, 0, 8)
            setOnClickListener { input.setText(w.en); search(w.en) }
        })

        input = EditText(this).apply {
            hint = if (isEn) "English or Persian word" else "کلمهٔ انگلیسی یا فارسی"
            setTextColor(0xFFE8FFEF.toInt()); setHintTextColor(0xFF5A7188.toInt()); setSingleLine(true)
        }
        box.addView(input)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(this).apply {
            text = if (isEn) "Look up" else "جستجو"
            setOnClickListener { search(input.text.toString()) }
        })
        buttons.addView(Button(this).apply {
            text = if (isEn) "Translate text" else "ترجمهٔ متن"
            setOnClickListener { translate(input.text.toString()) }
        })
        box.addView(buttons)

        val letters = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (c in 'a'..'z') {
            letters.addView(TextView(this).apply {
                text = c.uppercase()
                setTextColor(0xFF00E5FF.toInt()); textSize = 15f; setPadding(18, 10, 18, 10)
                setOnClickListener { browse(c) }
            })
        }
        box.addView(HorizontalScrollView(this).apply { addView(letters) })

        status = TextView(this).apply { setTextColor(0xFF9BB0C0.toInt()); textSize = 12f; setPadding(0, 8, 0, 8) }
        box.addView(status)
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(results)

        val word = intent.getStringExtra(EXTRA_WORD).orEmpty()
        if (word.isNotBlank()) {
            input.setText(word)
            search(word)
        }
    }

    /** Off the main thread: the pack may load and an unknown word goes online. */
    private fun search(q: String) {
        if (q.isBlank()) return
        status.text = if (isEn) "Searching…" else "جستجو…"
        thread(name = "dict-lookup") {
            DictBank.ensureLoaded(applicationContext)
            val hits = DictBank.lookup(q, applicationContext)
            runOnUiThread { show(hits, q) }
        }
    }

    private fun browse(letter: Char) {
        status.text = if (isEn) "Loading…" else "بارگذاری…"
        thread(name = "dict-browse") {
            val hits = DictBank.browseLetter(letter, applicationContext)
            runOnUiThread { show(hits, letter.uppercase()) }
        }
    }

    /** Persian text goes to English, anything else to Persian. */
    private fun translate(text: String) {
        if (text.isBlank()) return
        status.text = if (isEn) "Translating…" else "ترجمه…"
        val toEn = text.any { it in '\u0600'..'\u06FF' }
        thread(name = "dict-translate") {
            val out = DictBank.translate(text, if (toEn) "fa" else "en", if (toEn) "en" else "fa")
            runOnUiThread {
                results.removeAllViews()
                status.text = if (out == null) (if (isEn) "Translation failed — try VPN" else "ترجمه نشد — VPN بزن") else ""
                if (out != null) addRow(out, text)
            }
        }
    }

    private fun show(hits: List<DictEntry>, q: String) {
        results.removeAllViews()
        status.text = if (hits.isEmpty()) (if (isEn) "Not found: $q" else "پیدا نشد: $q")
        else (if (isEn) "${hits.size} result(s)" else "${hits.size} نتیجه")
        for (e in hits) {
            addRow("${e.en} = ${e.fa}  (${e.pos})",
                listOf(e.enDef, e.faDef, e.example).filter { it.isNotBlank() }.joinToString("\n"))
        }
    }

    private fun addRow(title: String, body: String) {
        results.addView(TextView(this).apply {
            text = title
            setTextColor(0xFFE8FFEF.toInt()); textSize = 15f; setTypeface(null, Typeface.BOLD)
            setPadding(0, 12, 0, 2)
        })
        if (body.isNotBlank()) results.addView(TextView(this).apply {
            text = body
            setTextColor(0xFF9BB0C0.toInt()); textSize = 12.5f
        })
    }

    companion object {
        const val EXTRA_WORD = "dict_word"
    }
}
