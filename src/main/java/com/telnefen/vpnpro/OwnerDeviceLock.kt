package com.telnefen.vpnpro

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Binds the owner seat to one phone: the master pass plus the two security answers (school, pet),
 * and the phone's public IP when asked. The first accepted unlock on a phone records the answers and
 * the phone's MID; later unlocks need the same answers on the same phone (and the same IP once one is
 * bound, unless the IP is refreshed).
 */
object OwnerDeviceLock {
    private const val PREF = "nerd_v_owner_lock_v1"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Blocking when an IP is bound or refreshed; run it off the UI thread. */
    fun allows(ctx: Context, code: String, school: String, pet: String, refreshIp: Boolean): Pair<Boolean, String> {
        if (code != LicenseStore.MASTER_PASS) return false to "کد غلط است"
        val s = school.trim().lowercase()
        val p = pet.trim().lowercase()
        if (s.isEmpty() || p.isEmpty()) return false to "هر دو سؤال امنیتی لازم است"
        val sp = prefs(ctx)
        val mid = LicenseStore.machineId(ctx)
        val answers = sha("$mid|$s|$p")
        val bound = sp.getString("answers", "").orEmpty()
        if (bound.isNotEmpty() && (bound != answers || sp.getString("mid", "") != mid)) {
            return false to "جواب سؤال‌ها یا این گوشی با قفل Owner نمی‌خواند"
        }
        var ip = sp.getString("ip", "").orEmpty()
        if (refreshIp || ip.isNotEmpty()) {
            val now = publicIp() ?: return false to "IP گوشی پیدا نشد"
            if (!refreshIp && now != ip) return false to "IP عوض شده؛ تیک تازه‌کردن IP را بزن"
            ip = now
        }
        sp.edit().putString("answers", answers).putString("mid", mid).putString("ip", ip).apply()
        AgentChatBus.markOwner(ctx)
        return true to (if (ip.isEmpty()) "Owner روی این گوشی باز شد" else "Owner روی این گوشی و IP $ip باز شد")
    }

    /** Local: this phone holds the owner lock. */
    fun canOpenPanel(ctx: Context): Boolean =
        prefs(ctx).getString("answers", "").orEmpty().isNotEmpty() && isThisDevice(ctx)

    fun isThisDevice(ctx: Context): Boolean =
        prefs(ctx).getString("mid", "") == LicenseStore.machineId(ctx)

    private fun publicIp(): String? = try {
        (URL("https://api.ipify.org?format=text").openConnection() as HttpURLConnection).run {
            connectTimeout = 5000; readTimeout = 5000
            inputStream.bufferedReader().use { it.readText().trim() }
        }.ifBlank { null }
    } catch (_: Exception) {
        null
    }
}
