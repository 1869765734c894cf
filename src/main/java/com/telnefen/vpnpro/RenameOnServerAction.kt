/*
 * Renames the user on the server on the calling thread. It then posts the UI follow-up to the main
 * thread: the submit button is re-enabled, a toast is shown and, on success, the account views are
 * refreshed.
 */
package com.telnefen.vpnpro

import android.widget.Button
import android.widget.Toast

class RenameOnServerAction(
    private val activity: MainActivity,
    private val name: String,
    private val btnSubmit: Button,
) : () -> Unit {
    override fun invoke() {
        val (ok, detail) = UserProfileStore.renameOnServer(activity, name)
        activity.runOnUiThread {
            btnSubmit.isEnabled = true
            // A non-blank detail wins even on success. With ok=false and a blank detail, the retry
            // text is shown.
            val msg = when {
                detail.isNotBlank() -> detail
                ok -> "Saved"
                else -> "Something went wrong, try again"
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            if (ok) {
                activity.updateAccountCard()
                activity.refreshHeaderUserPresence()
            }
        }
    }
}
