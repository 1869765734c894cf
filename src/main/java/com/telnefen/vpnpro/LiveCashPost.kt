/*
 * A no-argument callback that, when invoked, posts the live cash request through CoinWalletHub for
 * its activity.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class LiveCashPost(private val act: Activity) : () -> Unit {
    override fun invoke() {
        // Sends an empty JSON body, so the path alone selects the action.
        CoinWalletHub.runPost(act, "/api/live/cash", JSONObject())
    }
}
