/*
 * Rations YouTube search results for non-VIP users per device and per local calendar day. The day
 * stamp and the running count share one private preferences file. used() zeroes the count whenever
 * the stored day differs from today, so every read path can reset it, statusLine included.
 * resultLimit is the only place that increments the count, and VIP callers bypass both methods
 * before the file is read.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Free tier for YouTube search: [FREE_SEARCHES] searches a day, [FREE_RESULTS] results each.
 * VIP ([LicenseStore.isVip] or [UserProfileStore.isVipApproved]) is not capped.
 */
object YtSearchQuotaStore {
    private const val FREE_SEARCHES = 20
    private const val FREE_RESULTS = 5
    private const val PREF = "vpn_yt_search_quota_v1"
    private const val KEY_DAY = "day_key"
    private const val KEY_SEARCHES = "searches_used"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Formats the local date with a fixed US-locale pattern, so the stored key compares as plain
     * text whatever the device language. It changes at local midnight.
     */
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun isVip(ctx: Context): Boolean =
        LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx)

    private fun used(ctx: Context): Int {
        val p = prefs(ctx)
        // A new day starts the count again.
        if (p.getString(KEY_DAY, "") != todayKey()) {
            p.edit().putString(KEY_DAY, todayKey()).putInt(KEY_SEARCHES, 0).apply()
        }
        return p.getInt(KEY_SEARCHES, 0)
    }

    /** Counts one YouTube search and returns how many of its results may be shown. */
    fun resultLimit(ctx: Context): Int {
        // VIP callers return before the counter is touched, so their searches are never counted.
        if (isVip(ctx)) return Int.MAX_VALUE
        val n = used(ctx)
        // The count rises on every non-VIP call, even after the cap is reached. Example: with 20
        // already used, n is 20, so 21 is stored and 0 results are allowed.
        prefs(ctx).edit().putInt(KEY_SEARCHES, n + 1).apply()
        return if (n < FREE_SEARCHES) FREE_RESULTS else 0
    }

    fun statusLine(ctx: Context, isEn: Boolean): String {
        if (isVip(ctx)) {
            return if (isEn) "VIP · unlimited YouTube results" else "VIP · نتایج یوتیوب نامحدود"
        }
        // coerceAtLeast keeps the display at 0 once the stored count runs past FREE_SEARCHES,
        // which resultLimit lets happen.
        val left = (FREE_SEARCHES - used(ctx)).coerceAtLeast(0)
        return if (isEn) "Free today · $left YouTube search(es) left · $FREE_RESULTS results each"
        else "رایگان امروز · $left جستجوی یوتیوب باقی\u200cمانده · هر بار $FREE_RESULTS نتیجه"
    }
}
