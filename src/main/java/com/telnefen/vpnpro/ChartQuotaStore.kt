/*
 * Counts free-tier plays and downloads per local calendar day in private SharedPreferences, and
 * skips all counting for VIP users. Every read or consume first calls ensureDay, which resets both
 * counters when the stored day key is not today's. Callers check canPlay or canDownload before
 * acting, then call consumePlay or consumeDownload to record the use.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Daily free tier: [FREE_MAX] plays + [FREE_MAX] downloads per calendar day.
 * VIP ([LicenseStore.isVip] or [UserProfileStore.isVipApproved]) bypasses limits.
 */
object ChartQuotaStore {
    private const val FREE_MAX = 50
    private const val PREF = "vpn_chart_quota_v1"
    private const val KEY_DAY = "day_key"
    private const val KEY_PLAYS = "plays_used"
    private const val KEY_DOWNLOADS = "downloads_used"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The day key is formatted in the device's default time zone, so the counters roll over at
     * local midnight.
     */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date())

    private fun isVip(ctx: Context): Boolean =
        LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx)

    private fun ensureDay(ctx: Context) {
        val p = prefs(ctx)
        val today = todayKey()
        // A missing key reads as the empty string, which never equals today, so first use starts
        // both counters at zero; any change of day resets both together.
        if (p.getString(KEY_DAY, "") != today) {
            p.edit()
                .putString(KEY_DAY, today)
                .putInt(KEY_PLAYS, 0)
                .putInt(KEY_DOWNLOADS, 0)
                .apply()
        }
    }

    fun remainingPlays(ctx: Context): Int {
        // VIP reports Int.MAX_VALUE and never reads or writes the stored counters.
        if (isVip(ctx)) return Int.MAX_VALUE
        ensureDay(ctx)
        val used = prefs(ctx).getInt(KEY_PLAYS, 0)
        // The result is clamped because the consume methods do not stop at the cap: with 52 plays
        // used, 50 − 52 = −2 becomes 0.
        return (FREE_MAX - used).coerceAtLeast(0)
    }

    fun remainingDownloads(ctx: Context): Int {
        if (isVip(ctx)) return Int.MAX_VALUE
        ensureDay(ctx)
        val used = prefs(ctx).getInt(KEY_DOWNLOADS, 0)
        return (FREE_MAX - used).coerceAtLeast(0)
    }

    fun canPlay(ctx: Context): Boolean = isVip(ctx) || remainingPlays(ctx) > 0

    fun canDownload(ctx: Context): Boolean = isVip(ctx) || remainingDownloads(ctx) > 0

    fun consumePlay(ctx: Context) {
        if (isVip(ctx)) return
        ensureDay(ctx)
        val p = prefs(ctx)
        p.edit().putInt(KEY_PLAYS, p.getInt(KEY_PLAYS, 0) + 1).apply()
    }

    fun consumeDownload(ctx: Context) {
        if (isVip(ctx)) return
        ensureDay(ctx)
        val p = prefs(ctx)
        p.edit().putInt(KEY_DOWNLOADS, p.getInt(KEY_DOWNLOADS, 0) + 1).apply()
    }

    fun statusLine(ctx: Context, isEn: Boolean): String {
        if (isVip(ctx)) {
            return if (isEn) "VIP · unlimited chart plays & downloads" else "VIP · پخش و دانلود چارت نامحدود"
        }
        val plays = remainingPlays(ctx)
        val dls = remainingDownloads(ctx)
        return if (isEn) "Free today · $plays play(s) · $dls download(s) left"
        else "رایگان امروز · $plays پخش · $dls دانلود باقی\u200cمانده"
    }
}
