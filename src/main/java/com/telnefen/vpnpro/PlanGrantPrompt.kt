/*
 * Builds an English or Persian question about activating 30 days for the given user and hands it
 * to CoinWalletHub.confirm with a PlanGrantPost.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class PlanGrantPrompt(
    private val act: Activity,
    private val isEn: Boolean
) : (String) -> Unit {
    override fun invoke(who: String) {
        CoinWalletHub.confirm(
            act, isEn,
            if (isEn) "Activate 30 days for @$who?"
            else "طرح ۳۰ روزه برای @$who روشن شود؟",
            PlanGrantPost(act, who)
        )
    }
}
