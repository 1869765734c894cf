/*
 * Keeps one nick and label in private preferences, builds a greeting line from them, and tracks
 * whether that greeting has already been shown. remember stamps the current time, and fresh is
 * true only within 90 seconds of that stamp and only until markPlayed records it as played.
 */
package com.telnefen.vpnpro

import android.content.Context

// HONOR WAVE — store + show + ack.
object HonorWave {
    private const val PREF = "nerd_v_honor_wave_v1"

    fun remember(ctx: Context, nick: String, label: String) {
        // Normalizes input, so "  @Alice " is stored as "alice"; line adds the "@" back.
        val n = nick.trim().removePrefix("@").lowercase()
        val l = label.trim()
        if (n.isBlank() || l.isBlank()) return
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("nick", n)
            .putString("label", l)
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    fun line(ctx: Context): String? {
        val n = nick(ctx).takeIf { it.isNotBlank() }
        val l = label(ctx).takeIf { it.isNotBlank() }
        // Either value missing or blank gives null, so callers get no greeting until remember has
        // stored both.
        if (n.isNullOrBlank() || l.isNullOrBlank()) return null
        return "@$n$l — Welcome to Nerd family"
    }

    fun nick(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("nick", "") ?: ""

    fun label(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("label", "") ?: ""

    fun fresh(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val at = p.getLong("at", 0L)
        val played = p.getLong("played", 0L)
        if (at <= 0L) return false
        // Once markPlayed has copied this stamp into "played", the same stamp is never fresh
        // again; only a later remember writes a newer stamp.
        if (at <= played) return false
        val age = System.currentTimeMillis() - at
        return age < 90_000L
    }

    fun markPlayed(ctx: Context) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val at = p.getLong("at", 0L)
        p.edit().putLong("played", at).apply()
    }
}
