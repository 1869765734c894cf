/*
 * Builds an English or Persian ban question for the given username and hands it to
 * CoinWalletHub.confirm, along with a BanPost for that user.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class BanPrompt(
    private val act: Activity,
    private val isEn: Boolean
) : (String) -> Unit {
    override fun invoke(who: String) {
        CoinWalletHub.confirm(
            act, isEn,
            if (isEn) "Ban @$who and cut their connection?"
            else "@$who بن شود و اتصالش قطع شود؟",
            BanPost(act, who)
        )
    }
}
