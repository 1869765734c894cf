package com.telnefen.vpnpro

import android.app.Activity

/** Turns the id gate back on for someone. */
internal class OpenDisableId(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    /**
     * The entered email goes straight to DisableIdPost, with no confirm.
     */
    override fun invoke() = CoinWalletHub.askEmail(
        act, isEn, DisableIdPost(act, isEn)
    )
}
