/*
 * A callback that takes a username and opens a gift list in English or Farsi. A tap posts the
 * chosen gift for that user through CoinWalletHub.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import org.json.JSONObject

internal class LiveGiftPicker(
    private val isEn: Boolean,
    private val act: Activity,
) : (String) -> Unit {
    override fun invoke(who: String) {
        // gifts and labels must keep the same order and length, since the tapped index picks the
        // gift name sent. The gold amounts appear only in the labels; the request carries just the
        // name.
        val gifts = listOf("rose", "heart", "crown", "lion")
        val labels = listOf(
            if (isEn) "Rose · 1 gold" else "گل · ۱ طلا",
            if (isEn) "Heart · 5 gold" else "قلب · ۵ طلا",
            if (isEn) "Crown · 20 gold" else "تاج · ۲۰ طلا",
            if (isEn) "Lion · 50 gold" else "شیر · ۵۰ طلا",
        )
        AlertDialog.Builder(act)
            .setTitle(if (isEn) "Live gift" else "هدیه\u0654 لایو")
            .setItems(labels.toTypedArray()) { _, which ->
                CoinWalletHub.runPost(
                    act = act,
                    path = "/api/live/gift",
                    body = JSONObject().put("username", who).put("gift", gifts[which]),
                )
            }
            .show()
    }
}
