package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * The full manual as one text, in one language: the numbered feature path, then every console
 * command, both from TutorialManager's lists.
 */
object AppManual {

    fun text(isEnglish: Boolean): String = buildString {
        appendLine(if (isEnglish) "NERD_V — FULL MANUAL" else "راهنمای کامل NERD_V")
        appendLine()
        for (s in TutorialManager.FEATURE_STEPS) {
            appendLine("${s.n}. ${if (isEnglish) s.titleEn else s.titleFa}")
            appendLine(if (isEnglish) s.bodyEn else s.bodyFa)
            appendLine()
        }
        appendLine(if (isEnglish) "── CONSOLE COMMANDS ──" else "── دستورهای کنسول ──")
        for (c in TutorialManager.CMD_LIST) {
            appendLine()
            appendLine("\$ ${c.example} — ${if (isEnglish) c.titleEn else c.titleFa}")
            appendLine(if (isEnglish) c.descEn else c.descFa)
        }
    }.trimEnd()

    fun copyFull(ctx: Context, isEnglish: Boolean) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("NERD_V manual", text(isEnglish)))
        Toast.makeText(ctx, if (isEnglish) "Manual copied" else "راهنما کپی شد", Toast.LENGTH_SHORT).show()
    }

    fun showDialog(activity: Activity) {
        val en = LanguageManager.isEnglish(activity)
        val pad = (18 * activity.resources.displayMetrics.density).toInt()
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        col.addView(TextView(activity).apply {
            text = if (en) "📖 Manual" else "📖 راهنما"
            setTextColor(ReadableUi.TITLE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(typeface, Typeface.BOLD)
        })
        col.addView(TextView(activity).apply {
            text = AppManual.text(en)
            ReadableUi.boldWhite(this)
        })
        val dlg = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(col) })
            .setPositiveButton(if (en) "Copy" else "کپی") { _, _ -> copyFull(activity, en) }
            .setNegativeButton(if (en) "Close" else "بستن", null)
            .create()
        dlg.show()
        ReadableUi.paintDialog(dlg)
    }
}
