package com.telnefen.vpnpro

import android.app.Activity

/** Asks for a person, then looks them up. */
internal class OpenPersonLookup(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    /**
     * askPerson hands the entered name to a fresh PersonLookup.
     */
    override fun invoke() = CoinWalletHub.askPerson(act, isEn, PersonLookup(act, isEn))
}
