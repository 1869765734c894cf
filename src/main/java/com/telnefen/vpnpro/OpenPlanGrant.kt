package com.telnefen.vpnpro

import android.app.Activity

/** Staff: give a member a 30-day plan. */
internal class OpenPlanGrant(
    private val act: Activity,
    private val isEn: Boolean
) : () -> Unit {
    /**
     * The entered name goes to PlanGrantPrompt for confirmation first.
     */
    override fun invoke() = CoinWalletHub.askPerson(act, isEn, PlanGrantPrompt(act, isEn))
}
