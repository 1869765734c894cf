/*
 * A no-argument action that calls CoinWalletHub.askCoin with a CoinChargePost as its callback.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class OpenCoinCharge(
    private val act: Activity,
    private val isEn: Boolean,
) : () -> Unit {
    override fun invoke() {
        CoinWalletHub.askCoin(act, isEn, CoinChargePost(act))
    }
}
