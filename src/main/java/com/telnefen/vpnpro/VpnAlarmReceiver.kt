/*
 * Handles the scheduled ON and OFF broadcasts by asking VpnProVpnService to connect in free mode
 * or to disconnect. It then re-arms the schedules through rescheduleAll, except when ON returns
 * early for lack of permission.
 */
package com.telnefen.vpnpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

/**
 * Handles scheduled VPN on/off alarms, then re-arms all schedules.
 */
class VpnAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val ctx = context.applicationContext
        when (intent?.action) {
            ACTION_ON -> {
                // prepare returns a non-null Intent while user consent is still needed, so the run
                // is logged and skipped; this return also bypasses rescheduleAll below.
                if (VpnService.prepare(ctx) != null) {
                    ErrorArchive.append(ctx, "Schedule ON skipped — VPN permission not granted")
                    return
                }
                val svc = Intent(ctx, VpnProVpnService::class.java).apply {
                    action = "com.telnefen.vpnpro.CONNECT"
                    putExtra("mode", "free")
                }
                // From Android O a service started this way must go through
                // startForegroundService, which obliges it to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(svc)
                } else {
                    ctx.startService(svc)
                }
                VpnScheduler.armDurationIfConnected(ctx)
            }
            ACTION_OFF -> {
                val svc = Intent(ctx, VpnProVpnService::class.java).apply {
                    action = "com.telnefen.vpnpro.DISCONNECT"
                }
                ctx.startService(svc)
            }
        }
        VpnScheduler.rescheduleAll(ctx)
    }

    companion object {
        const val ACTION_ON = "com.telnefen.vpnpro.VPN_SCHED_ON"
        const val ACTION_OFF = "com.telnefen.vpnpro.VPN_SCHED_OFF"
    }
}
