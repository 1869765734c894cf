/*
 * A no-argument action that calls CoinWalletHub.askPerson with a LiveGiftPicker as its callback.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class OpenLiveGift(
    private val act: Activity,
    private val isEn: Boolean,
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.askPerson(act, isEn, LiveGiftPicker(isEn, act))
    }
}
