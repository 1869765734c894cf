/*
 * Sends a ban request for one username to the staff ban endpoint, with ban set to true.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class BanPost(
    private val act: Activity,
    private val who: String
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.runPost(act, "/api/staff/ban",
            JSONObject().put("username", who).put("ban", true))
    }
}
