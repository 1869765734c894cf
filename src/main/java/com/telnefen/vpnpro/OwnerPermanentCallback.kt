package com.telnefen.vpnpro

import kotlin.concurrent.thread

/**
 * Answers of the owner unlock dialog opened by the console's `owner <pass>`: runs the device-lock
 * check with the pass that command took, and reports back to the console.
 */
class OwnerPermanentCallback(private val activity: MainActivity) : (String, String, Boolean) -> Unit {
    override fun invoke(school: String, pet: String, refresh: Boolean) {
        thread(block = ExecuteOwnerLock(activity, TerminalEngine.pendingOwnerCode, school, pet, refresh, RunUserCmdCallback(activity)))
    }
}
