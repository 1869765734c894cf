/*
 * Sends an unban request by posting the username to the staff ban endpoint with ban set to false.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class UnbanPost(
    private val act: Activity
) : (String) -> Unit {
    override fun invoke(who: String) {
        CoinWalletHub.runPost(act, "/api/staff/ban",
            JSONObject().put("username", who).put("ban", false))
    }
}
