/*
 * Turns the enabled digest slots into one delayed run of AlertPollWorker. rescheduleAll builds
 * each slot's next Tehran time and queues the soonest under a single unique work name. The two
 * helpers report the current hour and day as seen in Tehran.
 */
package com.telnefen.vpnpro

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Weather at 09:00 and gold/FX at 10:00 and 20:00 Asia/Tehran: one alert-worker run is queued for
 * the next slot, and IranDigestPoster posts from that run. A queued or running slot run is kept,
 * so the run that calls this from the worker does not cancel itself.
 */
object IranDigestScheduler {

    private const val WORK_NAME = "persian_vpn_iran_digest"
    private val TEHRAN: TimeZone = TimeZone.getTimeZone("Asia/Tehran")

    fun tehranHour(): Int = Calendar.getInstance(TEHRAN).get(Calendar.HOUR_OF_DAY)

    /** Days since the epoch, counted in Tehran time. */
    fun tehranDayKey(): Long {
        val now = System.currentTimeMillis()
        // Adding the zone offset before dividing makes the key roll over at Tehran midnight: with
        // a 3.5 h (12,600,000 ms) offset, 21:00 UTC already falls on the next day's key.
        return (now + TEHRAN.getOffset(now)) / 86_400_000L
    }

    fun rescheduleAll(ctx: Context) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        val hours = listOfNotNull(
            9.takeIf { NotificationPrefs.isWeather(ctx) },
            10.takeIf { NotificationPrefs.isRatesNews(ctx) },
            20.takeIf { NotificationPrefs.isRatesNews(ctx) },
        )
        // With no slot enabled, or the master switch off, any queued run is removed and nothing
        // new is scheduled.
        if (hours.isEmpty() || !AppSettingsStore.masterNotifOn(ctx)) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        val now = System.currentTimeMillis()
        val next = hours.map { h ->
            Calendar.getInstance(TEHRAN).apply {
                set(Calendar.HOUR_OF_DAY, h)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 30)
                set(Calendar.MILLISECOND, 0)
                // A slot at or before now moves to tomorrow. At 10:00:45 with every slot on,
                // 09:00:30 and 10:00:30 roll over, and 20:00:30 today is the min.
                if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
            }.timeInMillis
        }.min()
        val req = OneTimeWorkRequest.Builder(AlertPollWorker::class.java)
            .setInitialDelay(next - now, TimeUnit.MILLISECONDS)
            .build()
        wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, req)
    }
}
