/*
 * Stores lyrics display preferences in a private SharedPreferences file. enabled defaults to true
 * and the color mode defaults to "rainbow" when unset. Setters write asynchronously with apply.
 */
package com.telnefen.vpnpro

import android.content.Context

object LyricsSettings {
    private const val PREFS = "lyrics_settings"

    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()
    }

    fun colorMode(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("color", "rainbow") ?: "rainbow"

    fun setColorMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("color", mode).apply()
    }
}
