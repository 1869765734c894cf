/*
 * Keeps a persisted set of reserved ids, normalized by trimming and lowercasing, as
 * newline-separated text in private preferences.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.util.Locale

object ReservedHolds {
    private const val PREF = "nerd_v_reserved_holds_v1"
    private const val KEY = "ids"

    fun remember(ctx: Context, raw: String) {
        val id = raw.trim().lowercase(Locale.ROOT)
        // Blank ids and ids longer than 32 characters are ignored; a duplicate is absorbed by the
        // set.
        if (id.isBlank() || id.length > 32) return
        val cur = all(ctx).toMutableSet()
        cur.add(id)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, cur.joinToString("\n")).apply()
    }

    fun contains(ctx: Context, raw: String): Boolean {
        val id = raw.trim().lowercase(Locale.ROOT)
        return id.isNotBlank() && all(ctx).contains(id)
    }

    /**
     * Parsing applies the same trim and lowercase as the callers, so stored and queried ids match.
     */
    private fun all(ctx: Context): Set<String> =
        (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "") ?: "")
            .split('\n').map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.toSet()
}
