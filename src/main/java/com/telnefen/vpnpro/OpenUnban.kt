/*
 * Asks for a person through CoinWalletHub.askPerson, giving UnbanPost itself as the callback.
 */
package com.telnefen.vpnpro

import android.app.Activity

/** Staff: lift a ban. */
internal class OpenUnban(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    override fun invoke() = CoinWalletHub.askPerson(act, isEn, UnbanPost(act))
}
