/*
 * Reads and writes visualizer preferences in one private SharedPreferences file, and each getter
 * supplies a default. Speed and color interval are clamped on both read and write. styleLabel and
 * cycleStyle build on the stored style index.
 */
package com.telnefen.vpnpro

import android.content.Context

object VizSettings {
    private const val P = "viz_settings"

    /**
     * Missing gives 0.55, and a stored 3.0 reads back as 2.0.
     */
    fun speed(ctx: Context): Float =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getFloat("speed", 0.55f).coerceIn(0.25f, 2f)

    fun setSpeed(ctx: Context, v: Float) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putFloat("speed", v.coerceIn(0.25f, 2f)).apply()
    }

    /**
     * The elvis covers a null stored string; mode values are not checked against any list.
     */
    fun colorMode(ctx: Context): String =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("color_mode", "rainbow") ?: "rainbow"

    fun setColorMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putString("color_mode", mode).apply()
    }

    fun colorEverySec(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getInt("color_every_sec", 3).coerceIn(1, 5)

    fun setColorEverySec(ctx: Context, sec: Int) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putInt("color_every_sec", sec.coerceIn(1, 5)).apply()
    }

    /** -1 = random style, 0..19 = fixed style index */
    fun styleIndex(ctx: Context): Int =
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getInt("style", -1)

    fun setStyleIndex(ctx: Context, i: Int) {
        ctx.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putInt("style", i).apply()
    }

    fun styleLabel(ctx: Context): String {
        val i = styleIndex(ctx)
        // Out-of-range indices are clamped first, so 25 shows STYLE_NAMES[19]; the "style $i"
        // fallback applies only when the names list is shorter.
        return if (i < 0) "random" else VisualizerBarsView.STYLE_NAMES.getOrElse(i.coerceIn(0, 19)) { "style $i" }
    }

    fun cycleStyle(ctx: Context): Int {
        val cur = styleIndex(ctx)
        val next = when {
            // Cycle order is -1, 0, 1 … 19, then -1, so any value of 19 or more wraps back to
            // random.
            cur < 0 -> 0
            cur >= 19 -> -1
            else -> cur + 1
        }
        setStyleIndex(ctx, next)
        return next
    }
}
