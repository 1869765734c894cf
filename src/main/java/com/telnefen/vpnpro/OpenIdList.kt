package com.telnefen.vpnpro

import android.app.Activity

/** Shows the list of special ids. */
internal class OpenIdList(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    /**
     * Everything about the list is left to showIdList.
     */
    override fun invoke() = CoinWalletHub.showIdList(act, isEn)
}
