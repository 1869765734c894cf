/*
 * Opens the staff desk by delegating to CoinWalletHub.showDesk with the language flag.
 */
package com.telnefen.vpnpro

import android.app.Activity

/** Shows the staff desk. */
internal class OpenDesk(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    override fun invoke() = CoinWalletHub.showDesk(act, isEn)
}
