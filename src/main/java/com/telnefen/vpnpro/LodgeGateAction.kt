/*
 * Refreshes ServerPlan on the calling thread, then on the UI thread either reopens VipChatActivity
 * with lodgeOpen set, if the email is verified, or shows a short toast.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.widget.Toast

internal class LodgeGateAction(
    private val activity: VipChatActivity,
) : () -> Unit {
    override fun invoke() {
        ServerPlan.refresh(activity)
        activity.runOnUiThread {
            if (UserProfileStore.isEmailVerified(activity)) {
                activity.lodgeOpen = true
                activity.startActivity(Intent(activity, VipChatActivity::class.java))
                // finish() follows startActivity, so the new instance replaces this one instead of
                // stacking on it.
                activity.finish()
            } else {
                Toast.makeText(activity, "هنوز لینک ایمیل زده نشده", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
