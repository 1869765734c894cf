package com.telnefen.vpnpro

import android.app.Activity

/** Looks up the person entered in the prompt. */
internal class PersonLookup(
    private val act: Activity,
    private val isEn: Boolean
) : (String) -> Unit {
    /**
     * Receives the name the prompt returns and passes it to lookup.
     */
    override fun invoke(who: String) = CoinWalletHub.lookup(act, isEn, who)
}
