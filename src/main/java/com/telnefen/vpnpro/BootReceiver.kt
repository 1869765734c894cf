package com.telnefen.vpnpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reschedules the app's background jobs after a reboot or an app update.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Ignore every other broadcast. A package update also clears scheduled work, so it is
        // handled the same as a reboot.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        VpnScheduler.rescheduleAll(context)
        IranDigestScheduler.rescheduleAll(context)
        NotificationPrefs.schedulePolling(context)
    }
}
