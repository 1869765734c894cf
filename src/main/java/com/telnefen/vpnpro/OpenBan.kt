/*
 * Asks for a person through CoinWalletHub.askPerson, with a BanPrompt as the callback.
 */
package com.telnefen.vpnpro

import android.app.Activity

/** Staff: ban a member. */
internal class OpenBan(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    override fun invoke() = CoinWalletHub.askPerson(act, isEn, BanPrompt(act, isEn))
}
