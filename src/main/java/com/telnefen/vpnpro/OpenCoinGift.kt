/*
 * A no-argument action that calls CoinWalletHub.askPerson with a CoinGiftPrompt to receive the
 * recipient name.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class OpenCoinGift(
    private val act: Activity,
    private val isEn: Boolean,
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.askPerson(act, isEn, CoinGiftPrompt(act, isEn))
    }
}
