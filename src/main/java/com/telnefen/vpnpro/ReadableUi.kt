/*
 * Holds the dark-theme palette and helpers that restyle dialogs and view trees built in code.
 * paintDialog sets a dark window background, paintTree walks a view hierarchy recursively and
 * brightens dim or small text, and boldWhite applies the standard bold white body style to one
 * TextView.
 */
package com.telnefen.vpnpro

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

/** صفحات ساخت‌شدهٔ کد: متن سفید بولد درشت + پس‌زمینهٔ تیره. */
object ReadableUi {
    const val BODY = Color.WHITE
    const val TITLE = 0xFFFFD700.toInt()
    const val MUTED = 0xFFD0DCE8.toInt()
    const val BG = 0xFF0B1622.toInt()
    const val BG_DEEP = 0xFF070A12.toInt()
    const val ACCENT = 0xFF00FF88.toInt()

    fun paintDialog(dlg: Dialog?) {
        if (dlg == null) return
        // The window drawable and the decor view are both painted, so the dark color shows behind
        // the dialog content.
        dlg.window?.setBackgroundDrawable(ColorDrawable(BG))
        dlg.window?.decorView?.setBackgroundColor(BG)
    }

    fun paintTree(root: View?) {
        if (root == null) return
        when (root) {
            is TextView -> {
                val c = root.currentTextColor
                val alpha = (c ushr 24) and 0xFF
                val r = (c ushr 16) and 0xFF
                val g = (c ushr 8) and 0xFF
                val b = c and 0xFF
                // Perceived brightness uses the 0.299/0.587/0.114 weights, so a grey 0xFF808080
                // gives 128, below 160, and turns white.
                val dark = r * 0.299 + g * 0.587 + b * 0.114 < 160 || (r < 40 && g < 40 && b < 40)
                if (dark) root.setTextColor(Color.WHITE)
                // textSize reports pixels, so this check compares against 13 px, while the new
                // size is set as 14 sp.
                if (root.textSize < 13f) root.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }
            is CheckBox -> root.setTextColor(Color.WHITE)
        }
        if (root is ViewGroup) {
            // Depth-first recursion through every child, so nested layouts are restyled along with
            // the root.
            for (i in 0 until root.childCount) paintTree(root.getChildAt(i))
        }
    }

    fun boldWhite(tv: TextView, sp: Float = 15f) {
        tv.setTextColor(Color.WHITE)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
        tv.setLineSpacing(6f, 1.12f)
    }
}
