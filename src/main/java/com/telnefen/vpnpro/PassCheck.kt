/*
 * Unlocks the owner menu in two steps: the typed code must equal the master pass, then an unlock
 * dialog's three answers are checked by OwnerDeviceLock on a background thread. On success it
 * marks this visit as passed, sets the owner tier and schedules chat polling.
 */
package com.telnefen.vpnpro

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class PassCheck(
    private val etPass: EditText,
    private val activity: OwnerPromoteActivity,
    private val isEn: Boolean,
    private val rankStatus: TextView
) : () -> Unit {
    override fun invoke() {
        val pass = etPass.text.toString()
        // A wrong code shows a toast and returns before the dialog opens.
        if (pass != LicenseStore.MASTER_PASS) {
            Toast.makeText(activity, if (isEn) "Wrong code" else "کد غلط است", Toast.LENGTH_LONG).show()
            return
        }
        OwnerUnlockDialog.show(activity) { school, pet, refresh ->
            thread(name = "owner-lock") {
                // The result pairs a success flag with a message, and that message is toasted in
                // both outcomes.
                val result = OwnerDeviceLock.allows(activity, pass, school, pet, refresh)
                val ok = result.first
                val msg = result.second
                activity.runOnUiThread {
                    if (!ok) {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    activity.passedThisVisit = true
                    rankStatus.text = if (isEn) "Owner menu is open" else "منوی Owner باز است"
                    MemberTierGate.setExtraTier(activity, "owner", pass)
                    AgentChatPollWorker.schedule(activity, 8L)
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
