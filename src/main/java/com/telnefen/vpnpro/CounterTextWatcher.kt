/*
 * Keeps a counter TextView showing the watched text's length out of 100, and switches its color
 * once that limit is reached.
 */
package com.telnefen.vpnpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class CounterTextWatcher(private val tvCounter: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val len = s?.length ?: 0
        tvCounter.text = "$len/100"
        // Length 100 and above takes the first color, so 100 or 120 switch and 99 keeps the
        // second; null text counts as 0.
        tvCounter.setTextColor(if (len >= 100) 0xFFFF3366.toInt() else 0xFF00FF88.toInt())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
