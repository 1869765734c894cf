/*
 * Forwards every click to VipChatActivity.handleClick with the stored reference, the four layouts
 * and the clicked view.
 */
package com.telnefen.vpnpro

import android.view.View
import android.widget.LinearLayout

class VipChatActivityClickListener(
    private val ref: Any?,
    private val first: LinearLayout,
    private val second: LinearLayout,
    private val third: LinearLayout,
    private val fourth: LinearLayout,
) : View.OnClickListener {
    override fun onClick(view: View) {
        VipChatActivity.handleClick(ref, first, second, third, fourth, view)
    }
}
