package com.telnefen.vpnpro

import android.app.Activity

/** Opens the prompt for claiming a special ID. */
internal class OpenSpecialId(
    private val act: Activity,
    private val isEn: Boolean,
    private val phoneFlag: Boolean
) : () -> Unit {
    /**
     * phoneFlag is passed through unchanged to the special ID prompt.
     */
    override fun invoke() = CoinWalletHub.askSpecialId(act, isEn, phoneFlag)
}
