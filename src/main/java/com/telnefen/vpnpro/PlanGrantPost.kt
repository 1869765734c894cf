/*
 * Posts the given username to the staff plan endpoint, and the request body carries only that
 * field.
 */
package com.telnefen.vpnpro

import android.app.Activity
import org.json.JSONObject

internal class PlanGrantPost(
    private val act: Activity,
    private val who: String
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.runPost(act, "/api/staff/plan", JSONObject().put("username", who))
    }
}
