package com.telnefen.vpnpro

import android.app.Activity

/**
 * Owner only: lets a member set ANY login id -- 1 character,
 * reserved or original.
 */
internal class OpenEnableId(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    /**
     * Uses askEmail, not askPerson, because this gate is keyed by email.
     */
    override fun invoke() = CoinWalletHub.askEmail(
        act, isEn, EnableIdPrompt(act, isEn)
    )
}
