/*
 * Builds a spannable title in which each letter or digit takes the next PETALS colour in bold, and
 * other characters get one fixed colour. The first letter or digit is also enlarged slightly, and
 * the view gets a shadow and wider letter spacing.
 */
package com.telnefen.vpnpro

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView

/**
 * Paints each letter or digit of a title in a rotating colour palette.
 */
object BrandPaintTitle {

    val PETALS = intArrayOf(
        0xFFFF2D95.toInt(), // pink
        0xFFFF6A00.toInt(), // orange
        0xFFFFD54A.toInt(), // gold
        0xFF7CFF2E.toInt(), // green
        0xFF00E5FF.toInt(), // cyan
        0xFFB388FF.toInt(), // violet
    )

    fun apply(tv: TextView, text: String = "NERD_V") {
        val s = SpannableString(text)
        // pi counts only letters and digits, so punctuation does not advance the palette. For
        // "NERD_V", N through D take PETALS 0 to 3, the underscore takes the fixed colour, and V
        // takes PETALS 4.
        var pi = 0
        for (i in text.indices) {
            val ch = text[i]
            if (!ch.isLetterOrDigit()) {
                s.setSpan(
                    ForegroundColorSpan(0xFFFFF59D.toInt()),
                    i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                continue
            }
            val c = PETALS[pi % PETALS.size]
            s.setSpan(ForegroundColorSpan(c), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(
                StyleSpan(Typeface.BOLD),
                i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Only the first coloured character is scaled by 1.08.
            if (pi == 0) s.setSpan(
                RelativeSizeSpan(1.08f), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            pi++
        }
        tv.setText(s, TextView.BufferType.SPANNABLE)
        // The shadow radius is 6 dp converted to pixels through the screen density.
        tv.setShadowLayer(6f * tv.resources.displayMetrics.density, 0f, 0f, 0x66000000)
        tv.letterSpacing = 0.12f
    }
}
