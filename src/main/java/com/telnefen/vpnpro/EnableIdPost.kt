/*
 * Posts the email held since construction to the owner id-unlock endpoint with enable set to true,
 * so invoke needs no argument.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class EnableIdPost(
    private val act: Activity,
    private val isEn: Boolean,
    private val email: String
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.showPost(act, isEn, "/api/owner/id-unlock",
            JSONObject().put("email", email).put("enable", true))
    }
}
