/*
 * Stores the connect engine as "vpn" or "proxy" in private shared preferences; both set and get
 * normalise it, so get only ever returns one of those two constants, and label and statusHint
 * choose English or Persian text from isProxy.
 */
package com.telnefen.vpnpro

import android.content.Context

object ConnectEnginePrefs {
    private const val PREF = "vpn_connect_engine_prefs"
    private const val KEY = "connect_engine"

    const val ENGINE_VPN = "vpn"
    const val ENGINE_PROXY = "proxy"

    fun get(ctx: Context): String {
        val v = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, ENGINE_VPN)
            ?.lowercase()
            .orEmpty()
        // Any stored value other than "proxy" in any letter case falls back to vpn, including a
        // blank one; for example "PROXY" reads as proxy and "tun" as vpn.
        return if (v == ENGINE_PROXY) ENGINE_PROXY else ENGINE_VPN
    }

    fun set(ctx: Context, engine: String) {
        // Trims and compares case-insensitively, so " Proxy " is saved as "proxy" and anything
        // else is saved as "vpn".
        val clean = if (engine.trim().equals(ENGINE_PROXY, ignoreCase = true)) ENGINE_PROXY else ENGINE_VPN
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, clean)
            .apply()
    }

    fun isProxy(ctx: Context): Boolean = get(ctx) == ENGINE_PROXY

    fun label(ctx: Context, english: Boolean): String {
        return if (isProxy(ctx)) {
            if (english) "ENGINE · PROXY" else "موتور · پروکسی"
        } else {
            if (english) "ENGINE · VPN" else "موتور · VPN"
        }
    }

    fun statusHint(ctx: Context, english: Boolean): String {
        return if (isProxy(ctx)) {
            if (english) "Proxy mode: apps that honor system/local proxy (TUN still used for now)"
            else "حالت پروکسی: اپ‌هایی که پروکسی سیستم را رعایت کنند (فعلاً همان TUN)"
        } else {
            if (english) "Full VPN tunnel (TUN)" else "تونل کامل VPN (TUN)"
        }
    }
}
