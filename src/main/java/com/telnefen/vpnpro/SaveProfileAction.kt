/*
 * Sends the typed name to the server through renameOnServer on the calling thread, then on the UI
 * thread re-enables the save button and reports the outcome in a toast. Only a successful rename
 * goes on to save presence, play an acknowledgement tone and dismiss the dialog.
 */
package com.telnefen.vpnpro

import android.app.Dialog
import android.content.SharedPreferences
import android.media.ToneGenerator
import android.widget.TextView
import android.widget.Toast

internal class SaveProfileAction(
    private val activity: VipChatActivity,
    private val typed: String,
    private val btnSave: TextView,
    private val dialog: Dialog,
    private val prefs: SharedPreferences,
    private val selectedPresence: String,
    private val noteText: String,
    private val currentUserId: String,
) : () -> Unit {
    override fun invoke() {
        val (ok, detail) = UserProfileStore.renameOnServer(activity, typed)
        activity.runOnUiThread {
            btnSave.isEnabled = true
            // A non-blank server detail is shown as it is; otherwise a fixed message is chosen by
            // ok.
            Toast.makeText(activity, detail.ifBlank { if (ok) "Saved" else "Something went wrong, try again" }, Toast.LENGTH_LONG).show()
            if (!ok) return@runOnUiThread
            activity.savePresence(prefs, selectedPresence, noteText, currentUserId)
            activity.playTone(ToneGenerator.TONE_PROP_ACK)
            dialog.dismiss()
        }
    }
}
