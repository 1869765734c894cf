/*
 * Decides license validity and meters trial time. A license counts only when its expiry lies
 * exactly 30 days after issue and the current time is before that expiry. Trial usage builds up
 * tick by tick from the monotonic clock, or else the wall clock, against a 30-minute allowance.
 * Callers must store the returned usage and clock readings and pass them back on the next tick.
 */
package com.telnefen.vpnpro

/**
 * محاسبه سرویس و تست — نسخه دقیق 30 روز (پنجره لایسنس و تست).
 */
object AccessWindow {
    /**
     * 30 × 60 × 1000 = 1 800 000 ms, which is 30 minutes.
     */
    const val TRIAL_MS = 30L * 60 * 1000
    // مدت دقیق لایسنس — 30 روز × 24 ساعت × 3600 ثانیه = 2 592 000 ثانیه / ۲۵۹۲۰۰۰۰۰۰ میلی‌ثانیه
    const val LICENSE_MS = 30L * 24 * 3600 * 1000
    /**
     * The same 30-day span as LICENSE_MS, in seconds.
     */
    const val EXACT_30_SEC = 2592000L

    /**
     * Example: iat 1 000 000 and exp 3 592 000 pass; an exp one second off either way fails, as
     * does any exp above 10 000 000 000.
     */
    fun licenseSpanOk(iatSec: Long, expSec: Long): Boolean {
        if (iatSec <= 0 || expSec <= 0 || expSec > 10_000_000_000L) return false
        return expSec - iatSec == EXACT_30_SEC
    }

    fun licenseActive(nowMs: Long, expSec: Long): Boolean {
        // Since iat is derived from expSec, the span check reduces to requiring expSec above 2 592
        // 000 and within the upper bound.
        val iat = expSec - EXACT_30_SEC
        return licenseSpanOk(iat, expSec) && nowMs < expSec * 1000L
    }

    /** روز، ساعت، دقیقه، ثانیه باقی‌مانده */
    fun formatLeft(leftMs: Long): String {
        if (leftMs <= 0) return "0 روز و 0 ساعت و 0 دقیقه و 0 ثانیه"
        // Example: 90 061 000 ms gives 90 061 s, which yields 1 day, then 3 661 s gives 1 hour,
        // then 61 s gives 1 minute and 1 second.
        var rem = leftMs / 1000L
        val d = rem / 86400
        rem %= 86400
        val h = rem / 3600
        rem %= 3600
        val mi = rem / 60
        val sec = rem % 60
        return "$d روز و $h ساعت و $mi دقیقه و $sec ثانیه"
    }

    data class TrialTick(val usedMs: Long, val leftMs: Long)

    /**
     * The elapsed clock wins when its last reading is positive and has not gone backwards.
     * Otherwise the wall clock counts only when it moved forward. Example: used 0, lastElapsed 1
     * 000 and elapsedNow 61 000 give used 60 000 and left 1 740 000.
     */
    fun tickTrial(usedMs: Long, lastElapsed: Long, lastWall: Long, elapsedNow: Long, wallNow: Long): TrialTick {
        var used = usedMs.coerceAtLeast(0)
        used += when {
            lastElapsed > 0 && elapsedNow >= lastElapsed -> elapsedNow - lastElapsed
            lastWall > 0 && wallNow > lastWall -> wallNow - lastWall
            else -> 0L
        }
        val left = (TRIAL_MS - used).coerceAtLeast(0)
        return TrialTick(used, left)
    }
}
