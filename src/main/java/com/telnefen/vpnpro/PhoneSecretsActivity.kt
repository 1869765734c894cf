/*
 * Builds, entirely in code, a scrolling screen that shows facts about the current device and lists
 * dialer codes from PhoneSecretsBank, grouped by category. onCreate reads the language once and
 * passes it down, then appends views top to bottom into a single vertical column. The helpers
 * heading, note, deviceCard and codeRow each append to that column, so the order of calls is the
 * order on screen. Each code row lets the user copy the code to the clipboard or hand it to the
 * phone dialer, and a toast is shown if no dialer can be opened.
 */
package com.telnefen.vpnpro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit

class PhoneSecretsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is read once here, and every label below uses this value, so the text does
        // not switch while the screen stays open.
        val en = LanguageManager.isEnglish(this)
        // A ScrollView holds only one direct child, so col is that child and every later view goes
        // into col.
        val sv = ScrollView(this).apply { setBackgroundColor(0xFF070A12.toInt()) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18, 16, 18, 32)
        }
        sv.addView(col)
        setContentView(sv)

        col.addView(TextView(this).apply {
            text = if (en) "← Close" else "← بستن"
            setTextColor(0xFF88A0B8.toInt())
            textSize = 14f
            setPadding(0, 0, 0, 10)
            setOnClickListener { finish() }
        })
        col.addView(TextView(this).apply {
            text = if (en) "Phone secrets" else "کدهای مخفی گوشی"
            setTextColor(0xFFE8FFEF.toInt())
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
        })
        note(col, this, if (en)
            "Copy a code → paste in Phone Dialer. Some OEMs hide codes."
        else
            "کد رو کپی کن و تو شماره‌گیر تلفن پیست کن. بعضی برندها کد رو قفل می‌کنن.")
        col.addView(Button(this).apply {
            text = if (en) "📘 App Book" else "📘 کتاب اپ"
            // Opens AppBookActivity on top of this screen, which stays in the back stack.
            setOnClickListener { startActivity(Intent(this@PhoneSecretsActivity, AppBookActivity::class.java)) }
        })

        heading(col, this, if (en) "This phone" else "همین گوشی")
        deviceCard(col, en)

        heading(col, this, if (en) "Secret codes" else "کدهای مخفی")
        note(col, this, if (en)
            "Tap Copy. Dialer open is best-effort (Android may block *# codes via Intent)."
        else
            "کپی بزن. باز کردن مستقیم Dialer گاهی توسط اندروید بلاک می‌شه.")

        // Each pair maps a key passed to PhoneSecretsBank.byCategory to its label, and the list
        // order is the display order. Only these five keys are queried.
        val cats = listOf(
            "info" to (if (en) "Info" else "اطلاعات"),
            "test" to (if (en) "Tests" else "تست‌ها"),
            "network" to (if (en) "Network" else "شبکه"),
            "battery" to (if (en) "Battery" else "باتری"),
            "oem" to (if (en) "OEM" else "برند")
        )
        for ((cat, label) in cats) {
            val items = PhoneSecretsBank.byCategory(cat)
            // A category with no codes is skipped, so no empty header is drawn.
            if (items.isEmpty()) continue
            col.addView(TextView(this).apply {
                text = "· $label"
                setTextColor(0xFFFFD56A.toInt())
                textSize = 13f
                setPadding(0, 12, 0, 4)
                setTypeface(null, Typeface.BOLD)
            })
            for (c in items) codeRow(col, c, en)
        }

        heading(col, this, if (en) "CMD" else "ترمینال")
        note(col, this, if (en) "Type: secrets   or   codes" else "بنویس: secrets   یا   codes")
    }

    /**
     * Takes the activity as a parameter and uses it only as the Context for the new TextView.
     */
    private fun heading(col: LinearLayout, a: PhoneSecretsActivity, t: String) {
        col.addView(TextView(a).apply {
            text = t
            setTextColor(0xFF00E5FF.toInt())
            textSize = 15f
            setPadding(0, 18, 0, 8)
            setTypeface(null, Typeface.BOLD)
        })
    }

    private fun note(col: LinearLayout, a: PhoneSecretsActivity, t: String) {
        col.addView(TextView(a).apply {
            text = t
            setTextColor(0xFF7A8E9F.toInt())
            textSize = 11f
            setPadding(0, 0, 0, 10)
        })
    }

    private fun deviceCard(col: LinearLayout, en: Boolean) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14, 12, 14, 12)
            setBackgroundColor(0xFF101824.toInt())
        }
        // elapsedRealtime counts milliseconds since boot, including deep sleep. For example,
        // 3,725,000 ms gives toHours 1 (it truncates) and toMinutes 62 % 60 = 2, so the row shows
        // "1h 2m".
        val upMs = SystemClock.elapsedRealtime()
        val upH = TimeUnit.MILLISECONDS.toHours(upMs)
        val upM = TimeUnit.MILLISECONDS.toMinutes(upMs) % 60
        val rows = listOf(
            (if (en) "Model" else "مدل") to "${Build.MANUFACTURER} ${Build.MODEL}",
            (if (en) "Android" else "اندروید") to "API ${Build.VERSION.SDK_INT} · ${Build.VERSION.RELEASE}",
            (if (en) "Build" else "بیلد") to Build.DISPLAY.take(42),
            (if (en) "Uptime" else "آپ‌تایم") to "${upH}h ${upM}m",
            "ABI" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "?")
        )
        for ((k, v) in rows) {
            card.addView(TextView(this).apply {
                text = "$k  ·  $v"
                setTextColor(0xFFE8FFEF.toInt())
                textSize = 12.5f
                setPadding(0, 3, 0, 3)
            })
        }
        col.addView(card)
    }

    /**
     * Builds one card for a code: the localized title, the code itself in bold monospace, the
     * localized tip, and then a horizontal bar with the two actions.
     */
    private fun codeRow(col: LinearLayout, c: PhoneSecretCode, en: Boolean) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 10, 12, 10)
            setBackgroundColor(0xFF0C121C.toInt())
        }
        row.addView(TextView(this).apply {
            text = if (en) c.titleEn else c.titleFa
            setTextColor(0xFFE8FFEF.toInt())
            textSize = 13.5f
            setTypeface(null, Typeface.BOLD)
        })
        row.addView(TextView(this).apply {
            text = c.code
            setTextColor(0xFF7DFFC8.toInt())
            textSize = 14f
            setPadding(0, 4, 0, 4)
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        })
        row.addView(TextView(this).apply {
            text = if (en) c.tipEn else c.tipFa
            setTextColor(0xFF8AA0B4.toInt())
            textSize = 11.5f
            setPadding(0, 0, 0, 8)
        })
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(Button(this).apply {
            text = if (en) "Copy" else "کپی"
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the raw, unencoded code, so what the user pastes matches what the row
                // shows.
                cm.setPrimaryClip(ClipData.newPlainText("code", c.code))
                Toast.makeText(this@PhoneSecretsActivity,
                    if (en) "Copied — paste in Dialer" else "کپی شد — برو شماره‌گیر پیست کن",
                    Toast.LENGTH_SHORT).show()
            }
        })
        actions.addView(Button(this).apply {
            text = if (en) "Dialer" else "شماره‌گیر"
            setOnClickListener { openDialer(c.code, en) }
        })
        row.addView(actions)
        // Full width with vertical margins, so consecutive cards are visibly separated.
        col.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 8; bottomMargin = 4 })
    }

    private fun openDialer(code: String, en: Boolean) {
        try {
            // Uri.encode percent-encodes the code, so "#" becomes "%23" instead of being read as
            // the start of a URI fragment, while "*" passes through unchanged.
            val uri = Uri.parse("tel:" + Uri.encode(code))
            startActivity(Intent(Intent.ACTION_DIAL, uri))
        } catch (_: Exception) {
            Toast.makeText(this,
                if (en) "Open Phone app and paste the code" else "شماره‌گیر رو باز کن و کد رو پیست کن",
                Toast.LENGTH_LONG).show()
        }
    }
}
