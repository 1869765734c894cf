/*
 * Takes an email and posts it to the owner id-unlock endpoint through CoinWalletHub.showPost, with
 * enable set to false.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class DisableIdPost(
    private val act: Activity,
    private val isEn: Boolean
) : (String) -> Unit {
    override fun invoke(email: String) {
        CoinWalletHub.showPost(act, isEn, "/api/owner/id-unlock",
            JSONObject().put("email", email).put("enable", false))
    }
}
