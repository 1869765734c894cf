/*
 * Keeps the app's user settings in one private SharedPreferences file, with a getter and setter
 * pair for each setting. Every accessor opens the same preferences by name. Every setter uses
 * apply, so later reads see the new value at once while the disk write happens in the background.
 * Range limits are applied when a value is written and, for the notification interval, again when
 * it is read.
 */
package com.telnefen.vpnpro

import android.content.Context

object AppSettingsStore {
    private const val PREF = "nerd_v_app_settings_v1"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun masterNotifOn(ctx: Context): Boolean = prefs(ctx).getBoolean("master_notif", true)
    fun setMasterNotifOn(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("master_notif", v).apply()

    /**
     * The interval is clamped on read as well, so a missing key reads 15 and a stored 500 reads as
     * 360.
     */
    fun notifIntervalMin(ctx: Context): Int =
        prefs(ctx).getInt("notif_interval_min", 15).coerceIn(15, 360)
    fun setNotifIntervalMin(ctx: Context, min: Int) =
        prefs(ctx).edit().putInt("notif_interval_min", min.coerceIn(15, 360)).apply()

    fun autoHealOn(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_heal", true)
    fun setAutoHealOn(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("auto_heal", v).apply()

    fun autoBrowserProxy(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_browser_proxy", true)
    fun setAutoBrowserProxy(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("auto_browser_proxy", v).apply()

    /**
     * A null from getString is mapped to "", which therefore also stands for "no package set".
     */
    fun probePackage(ctx: Context): String = prefs(ctx).getString("probe_pkg", "") ?: ""
    fun setProbePackage(ctx: Context, pkg: String) = prefs(ctx).edit().putString("probe_pkg", pkg).apply()

    /**
     * Defaults to 0 and is not clamped on read; the setter clamps negatives, so -10 is stored as
     * 0.
     */
    fun durationMinutes(ctx: Context): Int = prefs(ctx).getInt("vpn_duration_min", 0)
    fun setDurationMinutes(ctx: Context, m: Int) = prefs(ctx).edit().putInt("vpn_duration_min", m.coerceAtLeast(0)).apply()

    /**
     * Until set, the connect time reads 07:00 and is disabled.
     */
    fun connectHour(ctx: Context): Int = prefs(ctx).getInt("vpn_on_h", 7)
    fun connectMinute(ctx: Context): Int = prefs(ctx).getInt("vpn_on_m", 0)
    fun connectAtEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("vpn_on_en", false)
    /**
     * Hour, minute and flag go into one edit, so they are stored together; h=25 is stored as 23
     * and m=-1 as 0.
     */
    fun setConnectAt(ctx: Context, h: Int, m: Int, on: Boolean) =
        prefs(ctx).edit()
            .putInt("vpn_on_h", h.coerceIn(0, 23))
            .putInt("vpn_on_m", m.coerceIn(0, 59))
            .putBoolean("vpn_on_en", on)
            .apply()

    /**
     * Until set, the disconnect time reads 23:00 and is disabled.
     */
    fun disconnectHour(ctx: Context): Int = prefs(ctx).getInt("vpn_off_h", 23)
    fun disconnectMinute(ctx: Context): Int = prefs(ctx).getInt("vpn_off_m", 0)
    fun disconnectAtEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("vpn_off_en", false)
    fun setDisconnectAt(ctx: Context, h: Int, m: Int, on: Boolean) =
        prefs(ctx).edit()
            .putInt("vpn_off_h", h.coerceIn(0, 23))
            .putInt("vpn_off_m", m.coerceIn(0, 59))
            .putBoolean("vpn_off_en", on)
            .apply()

    /** News source ids that default to off until the user sets them. */
    private val EN_DEFAULT_OFF = setOf(
        "bbc_world", "theverge", "ign", "bbc_top", "aljazeera_rss", "guardian_world", "npr_news",
        "nyt_world", "wired", "ars", "bbc_tech_en", "nyt_tech", "polygon", "pcgamer", "lifehacker",
        "krebs", "thn", "bleeping", "hnrss", "nasa", "sciencedaily", "bbc_sci", "space_com",
        "ps_blog", "xbox_wire", "bbc_sport", "google_games"
    )

    fun newsSourceOn(ctx: Context, id: String): Boolean {
        val key = "news_src_$id"
        // contains tells a source that was never set apart from one set to false. An unset id that
        // is in EN_DEFAULT_OFF reads false; any other unset id reads true.
        if (!prefs(ctx).contains(key)) {
            return id !in EN_DEFAULT_OFF
        }
        // Once the key exists, the stored choice always wins, so the true default here is only a
        // fallback.
        return prefs(ctx).getBoolean(key, true)
    }

    /**
     * Writes under the same news_src_ prefix that newsSourceOn reads. After this, the default-off
     * set no longer affects that id.
     */
    fun setNewsSourceOn(ctx: Context, id: String, on: Boolean) =
        prefs(ctx).edit().putBoolean("news_src_$id", on).apply()
}
