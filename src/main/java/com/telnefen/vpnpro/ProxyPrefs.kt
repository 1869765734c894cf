package com.telnefen.vpnpro

import android.content.Context

/** The saved HTTP proxy (console: proxy set host:port, proxy run N) for the app's own connections. */
object ProxyPrefs {
    private const val PREF = "nerd_v_proxy_prefs"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun host(ctx: Context): String = prefs(ctx).getString("host", "") ?: ""

    fun port(ctx: Context): Int = prefs(ctx).getInt("port", 0)

    fun set(ctx: Context, host: String, port: Int) {
        prefs(ctx).edit().putString("host", host.trim()).putInt("port", port).apply()
    }

    /**
     * With the browser proxy setting on and a proxy saved, routes this process's HTTP and HTTPS
     * connections (the in-app browser among them) through it.
     */
    fun applySaved(ctx: Context) {
        if (!AppSettingsStore.autoBrowserProxy(ctx)) return
        val h = host(ctx)
        val p = port(ctx)
        if (h.isBlank() || p <= 0) return
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", h)
            System.setProperty("$scheme.proxyPort", p.toString())
        }
    }
}
