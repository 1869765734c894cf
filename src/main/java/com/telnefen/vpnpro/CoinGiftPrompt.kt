/*
 * Receives a recipient name and calls CoinWalletHub.askCoin with a CoinGiftPost bound to that name
 * as its callback.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class CoinGiftPrompt(
    private val act: Activity,
    private val isEn: Boolean,
) : (String) -> Unit {
    override fun invoke(who: String) {
        CoinWalletHub.askCoin(act, isEn, CoinGiftPost(act, who))
    }
}
