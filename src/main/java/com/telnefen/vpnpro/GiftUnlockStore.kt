package com.telnefen.vpnpro

import android.content.Context

/** Gift unlocks kept as flags in private prefs: the Sevegun badge, NeonSeek colours, System Break. */
object GiftUnlockStore {
    private const val PREF = "nerd_v_gift_unlocks_v1"

    private fun flag(ctx: Context, key: String): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(key, false)

    fun isSevegunUnlocked(ctx: Context): Boolean = flag(ctx, "sevegun")

    fun isNeonSeekUnlocked(ctx: Context): Boolean = flag(ctx, "neon_seek")

    fun isSystemBreakUnlocked(ctx: Context): Boolean = flag(ctx, "system_break")
}
