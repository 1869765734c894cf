package com.telnefen.vpnpro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Daily connect / disconnect alarms (AppSettingsStore times, local time zone) and the session
 * duration limit, all delivered to VpnAlarmReceiver.
 */
object VpnScheduler {

    private const val PREF = "vpn_scheduler_v1"
    private const val KEY_DURATION_OFF_AT = "duration_off_at"
    private const val REQ_ON = 7401
    private const val REQ_OFF = 7402
    private const val REQ_DURATION = 7403

    fun rescheduleAll(ctx: Context) {
        if (AppSettingsStore.connectAtEnabled(ctx)) {
            arm(ctx, REQ_ON, VpnAlarmReceiver.ACTION_ON, AppSettingsStore.connectHour(ctx), AppSettingsStore.connectMinute(ctx))
        } else {
            cancel(ctx, REQ_ON, VpnAlarmReceiver.ACTION_ON)
        }
        if (AppSettingsStore.disconnectAtEnabled(ctx)) {
            arm(ctx, REQ_OFF, VpnAlarmReceiver.ACTION_OFF, AppSettingsStore.disconnectHour(ctx), AppSettingsStore.disconnectMinute(ctx))
        } else {
            cancel(ctx, REQ_OFF, VpnAlarmReceiver.ACTION_OFF)
        }
        if (AppSettingsStore.durationMinutes(ctx) <= 0) clearDuration(ctx)
    }

    /** Drops the duration alarm and its time (at disconnect, or once the duration is off), so the next session arms its own. */
    fun clearDuration(ctx: Context) {
        cancel(ctx, REQ_DURATION, VpnAlarmReceiver.ACTION_OFF)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_DURATION_OFF_AT).apply()
    }

    /**
     * With a duration set, one OFF alarm N minutes from now. While that alarm is still ahead,
     * later calls (CONNECTED, ROTATE OK) leave it where it is.
     */
    fun armDurationIfConnected(ctx: Context) {
        val minutes = AppSettingsStore.durationMinutes(ctx)
        if (minutes <= 0) return
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (p.getLong(KEY_DURATION_OFF_AT, 0L) > now) return
        val at = now + minutes * 60_000L
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, REQ_DURATION, VpnAlarmReceiver.ACTION_OFF))
        p.edit().putLong(KEY_DURATION_OFF_AT, at).apply()
    }

    private fun arm(ctx: Context, req: Int, action: String, hour: Int, minute: Int) {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time that is now or already past today is moved to tomorrow.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pending(ctx, req, action))
    }

    private fun cancel(ctx: Context, req: Int, action: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, req, action))
    }

    private fun pending(ctx: Context, req: Int, action: String): PendingIntent {
        val i = Intent(ctx, VpnAlarmReceiver::class.java).setAction(action)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, req, i, flags)
    }
}
