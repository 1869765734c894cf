/*
 * Acts as a (coin, count) callback bound to one recipient name, passing /api/gift and a JSON body
 * of username, coin and count to CoinWalletHub.runPost.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class CoinGiftPost(private val act: Activity, private val who: String) : (String, Int) -> Unit {
    override fun invoke(coin: String, count: Int) {
        CoinWalletHub.runPost(
            act = act,
            path = "/api/gift",
            body = JSONObject().put("username", who).put("coin", coin).put("count", count),
        )
    }
}
