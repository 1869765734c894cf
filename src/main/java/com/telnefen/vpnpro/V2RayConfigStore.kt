package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException

/** Persists the V2Ray share link for the V2Ray slot. */
object V2RayConfigStore {
    private const val PREF = "nerd_v_v2ray_slot"
    private const val KEY_RAW = "raw"
    private const val KEY_SRC = "src"

    fun load(ctx: Context): V2RaySaved? {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_RAW, "").orEmpty()
        // A blank slot yields null; otherwise the stored link is parsed again on every load.
        if (raw.isBlank()) return null
        return V2RayShare.parse(raw)
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_RAW).remove(KEY_SRC).apply()
    }

    fun source(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SRC, "").orEmpty()

    /** True when the saved config came from the server, not from the user. */
    fun isServerProvided(ctx: Context): Boolean = source(ctx) == "server"

    /**
     * Stores a server-provided config while a subscription is active.
     * Marked as "server"; never replaces a config the user entered manually.
     */
    @Throws(JSONException::class)
    fun saveFromServer(ctx: Context, raw: String): Boolean {
        // The subscription check comes first, so without one nothing is parsed or written.
        if (!LicenseStore.hasActiveSubscription(ctx)) return false
        val trimmed = raw.trim()
        val saved = V2RayShare.parse(trimmed) ?: return false
        if (!saved.dialable) {
            // A non-dialable link is only accepted if it yields an Xray JSON config.
            if (V2RayShare.xrayJson(trimmed) == null) return false
        }
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val existing = p.getString(KEY_RAW, "").orEmpty()
        // A stored link not marked "server", whether manual or of unknown source, is never
        // overwritten by the server.
        if (existing.isNotBlank() && !isServerProvided(ctx)) return false
        // An unchanged link skips the write and still reports success.
        if (existing == trimmed) return true
        p.edit()
            .putString(KEY_RAW, trimmed)
            .putString(KEY_SRC, "server")
            .apply()
        return true
    }

    /**
     * Returns true + success message if saved or cleared.
     *
     * Only an active subscription may save or replace the V2Ray config.
     */
    fun save(ctx: Context, raw: String): Pair<Boolean, String> {
        if (!LicenseStore.hasActiveSubscription(ctx)) {
            return false to
                "V2Ray فقط با اشتراک دقیقاً ۳۰ روزه ذخیره می\u200cشود. یک ساعت رایگان شامل این کانفیگ نیست."
        }
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            // Clearing both keys leaves the slot blank, which lets the next saveFromServer store
            // again.
            clear(ctx)
            return true to "کانفیگ دستی پاک شد. کانفیگ طرح از سرور دوباره گرفته می\u200cشود."
        }
        // Non-empty input under 8 characters after trimming, such as "abc", is rejected before
        // parsing.
        if (trimmed.length < 8) return false to "کانفیگ خالی است."
        val saved = V2RayShare.parse(trimmed)
            ?: return false to "فرمت شناخته نشد. vmess / vless / trojan / ss / socks5 / host:port"
        // Manual saves are tagged "manual", which blocks later server overwrites until the slot is
        // cleared.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_RAW, trimmed)
            .putString(KEY_SRC, "manual")
            .apply()
        val msg = if (saved.dialable) {
            "کانفیگ ${saved.label} ذخیره شد و روی اتصال استفاده می\u200cشود."
        } else {
            "Config ${saved.label} saved. Connect starts Xray core then hev; green only after SOCKS probe."
        }
        return true to msg
    }

    fun parse(raw: String): V2RaySaved? = V2RayShare.parse(raw)
}
