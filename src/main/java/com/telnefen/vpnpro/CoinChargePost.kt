/*
 * Acts as a (coin, count) callback that passes the /api/charge path and a JSON body holding both
 * values to CoinWalletHub.runPost.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class CoinChargePost(private val act: Activity) : (String, Int) -> Unit {
    override fun invoke(coin: String, count: Int) {
        CoinWalletHub.runPost(
            act = act,
            path = "/api/charge",
            body = JSONObject().put("coin", coin).put("count", count),
        )
    }
}
