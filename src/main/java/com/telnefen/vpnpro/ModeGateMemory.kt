/*
 * Stores, for each mode name, the last Gate's address, protocol and country with a timestamp in
 * private preferences. It rebuilds a Gate from these while the entry is under 36 hours old. A
 * blank mode maps to "free" in both methods, so writes and reads use the same keys.
 */
package com.telnefen.vpnpro

import android.content.Context

object ModeGateMemory {

    private const val PREF = "mode_gate_memory_v1"
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun remember(ctx: Context, mode: String, gate: Gate) {
        val m = mode.ifBlank { "free" }
        prefs(ctx).edit()
            .putString("ip_$m", gate.ipPort)
            .putString("proto_$m", gate.protocol)
            .putString("country_$m", gate.country)
            .putLong("ts_$m", System.currentTimeMillis())
            .apply()
    }

    /** آخرین Gate موفق برای این حالت؛ پس از ۳۶ ساعت null */
    fun lastGood(ctx: Context, mode: String): Gate? {
        val m = mode.ifBlank { "free" }
        val p = prefs(ctx)
        val ip = p.getString("ip_$m", null)?.trim().orEmpty()
        // The stored address must have a colon, since it holds host and port together.
        if (ip.isEmpty() || !ip.contains(":")) return null
        val t = p.getLong("ts_$m", 0L)
        // 36 hours is 129,600,000 ms.
        if (System.currentTimeMillis() - t > 36 * 60 * 60 * 1000L) return null
        // The rebuilt Gate's boolean is true for every mode except free.
        return Gate(
            ip,
            p.getString("proto_$m", "http") ?: "http",
            p.getString("country_$m", "") ?: "",
            "mode_memory_$m",
            m != "free",
            m
        )
    }
}
