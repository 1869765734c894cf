/*
 * Schedules the "did you know" notifications at 8:00, 12:00 and 21:00 Tehran time, each as a
 * one-shot exact alarm that broadcasts to DykClockReceiver. rescheduleAll arms or cancels all
 * three based on the DYK and master notification settings. postSlot shows one fact per day per
 * slot and records a day-and-slot key in private preferences so repeat calls skip it. catchUp
 * posts directly when the current Tehran hour is a slot hour.
 */
package com.telnefen.vpnpro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.util.Calendar
import java.util.TimeZone

/** Tehran 8:00 / 12:00 / 21:00 — "Did you know". */
object DykClock {

    const val ACTION_MORNING = "com.telnefen.vpnpro.DYK_MORNING"
    const val ACTION_NOON = "com.telnefen.vpnpro.DYK_NOON"
    const val ACTION_NIGHT = "com.telnefen.vpnpro.DYK_NIGHT"

    /**
     * The three request codes stay distinct so each slot gets its own PendingIntent.
     */
    private const val PREF = "dyk_clock_v1"
    private const val REQ_M = 7301
    private const val REQ_N = 7302
    private const val REQ_E = 7303

    fun rescheduleAll(ctx: Context) {
        val on = NotificationPrefs.isDyk(ctx) && AppSettingsStore.masterNotifOn(ctx)
        if (!on) {
            cancel(ctx, REQ_M, ACTION_MORNING)
            cancel(ctx, REQ_N, ACTION_NOON)
            cancel(ctx, REQ_E, ACTION_NIGHT)
            return
        }
        // The local fact bank is installed before the alarms that will read from it are armed.
        DidYouKnowBank.installLocalBank(ctx)
        arm(ctx, REQ_M, ACTION_MORNING, 8)
        arm(ctx, REQ_N, ACTION_NOON, 12)
        arm(ctx, REQ_E, ACTION_NIGHT, 21)
    }

    fun catchUp(ctx: Context) {
        if (!NotificationPrefs.isDyk(ctx) || !AppSettingsStore.masterNotifOn(ctx)) return
        // This posts only during the slot hour itself. At 8:40 it posts the morning slot, and at
        // 9:00 it posts nothing. The seen-key check in postSlot keeps this from repeating a slot
        // that already fired.
        when (IranDigestScheduler.tehranHour()) {
            8 -> postSlot(ctx, "morning", 5311)
            12 -> postSlot(ctx, "noon", 5312)
            21 -> postSlot(ctx, "night", 5313)
        }
    }

    fun postSlot(ctx: Context, slot: String, id: Int) {
        if (!NotificationPrefs.isDyk(ctx)) return
        if (!AppSettingsStore.masterNotifOn(ctx)) return
        // The key combines the Tehran day with the slot, so each slot can post at most once per
        // day.
        val key = "dyk3_${IranDigestScheduler.tehranDayKey()}_$slot"
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val seen = (p.getString("seen", "") ?: "").split('|')
        if (seen.any { it == key }) return

        val fact = DidYouKnowBank.factForSlot(slot)
        // Any failure reading the language falls back to the Persian text.
        val isEn = runCatching { LanguageManager.isEnglish(ctx) }.getOrDefault(false)
        val title = if (isEn)
            "${fact.icon} Did you know — ${fact.categoryEn}"
        else
            "${fact.icon} آیا می\u200cدانید — ${fact.categoryFa}"
        val body = if (isEn) fact.bodyEn else fact.bodyFa

        val ok = AlertPollWorker.postDirect(
            ctx,
            id,
            title,
            body,
            DiscoverHubActivity::class.java,
            extraKey = "discover_section",
            extraVal = "dyk"
        )
        // A key is recorded only after the post succeeds, so a failed post can be retried on a
        // later call the same day.
        if (!ok) return
        val list = seen.filter { it.isNotBlank() }.toMutableList()
        list.add(key)
        // Only the newest 40 keys are kept, which covers about thirteen days of three slots each,
        // and the oldest keys are dropped first.
        while (list.size > 40) list.removeAt(0)
        p.edit().putString("seen", list.joinToString("|")).apply()
    }

    private fun arm(ctx: Context, req: Int, action: String, hour: Int) {
        val tz = TimeZone.getTimeZone("Asia/Tehran")
        val cal = Calendar.getInstance(tz).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A slot time that has passed today moves to tomorrow. For example, arming the noon slot
        // at 13:00 schedules it for 12:00 the next day.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(ctx, req, action)
        // This alarm fires once only. It is set again only when arm runs again.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)
    }

    private fun cancel(ctx: Context, req: Int, action: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, req, action))
    }

    private fun pending(ctx: Context, req: Int, action: String): PendingIntent {
        val i = Intent(ctx, DykClockReceiver::class.java).setAction(action)
        // cancel builds the same request code, target and action as arm, so it matches and removes
        // the alarm that arm set.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, req, i, flags)
    }
}
