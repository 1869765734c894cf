package com.telnefen.vpnpro

import android.content.Context

/** Player playback speed (1.0 = normal) and loop mode (0..2), stored as set. */
object PlayerSettingsStore {
    private const val P = "nerd_v_player_settings"

    fun playbackSpeed(ctx: Context): Float =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getFloat("speed", 1.0f)

    fun setPlaybackSpeed(ctx: Context, v: Float) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putFloat("speed", v).apply()
    }

    fun loopMode(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getInt("loop", 0)

    fun setLoopMode(ctx: Context, mode: Int) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putInt("loop", mode).apply()
    }
}
