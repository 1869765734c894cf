/*
 * Keeps usage figures in a private SharedPreferences file: the first join time, a running total of
 * tunnel bytes, and a directory of member reports stored as one JSON string. Writes use apply, so
 * they are saved asynchronously. Every read parses the stored values again, and the text helpers
 * turn milliseconds and byte counts into timestamps and gigabyte strings.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UsageLedger {
    private const val PREF = "nerd_v_usage_v1"
    private const val KEY_JOINED = "joined_ms"
    private const val KEY_BYTES = "tunnel_bytes"
    private const val KEY_DIR = "member_dir"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun noteJoined(ctx: Context) {
        val p = prefs(ctx)
        val cur = p.getLong(KEY_JOINED, 0L)
        // Only the first call records a time; later calls keep the original timestamp.
        if (cur > 0L) return
        p.edit().putLong(KEY_JOINED, System.currentTimeMillis()).apply()
    }

    fun joinedMs(ctx: Context): Long {
        val p = prefs(ctx)
        val local = p.getLong(KEY_JOINED, 0L)
        if (local > 0L) return local
        return 0L
    }

    fun addBytes(ctx: Context, n: Long) {
        // Zero and negative amounts are ignored, so this method never lowers the stored total.
        if (n <= 0L) return
        val p = prefs(ctx)
        val next = p.getLong(KEY_BYTES, 0L) + n
        p.edit().putLong(KEY_BYTES, next).apply()
    }

    fun totalBytes(ctx: Context): Long = prefs(ctx).getLong(KEY_BYTES, 0L).coerceAtLeast(0L)

    /**
     * Divides by 2^30, so 1,073,741,824 bytes gives exactly 1.0.
     */
    fun gb(bytes: Long): Double = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)

    fun selfLine(ctx: Context): String {
        val j = joinedMs(ctx)
        val line = if (j <= 0L) "تاریخ عضویت ثبت نشده" else "عضو از ${stamp(j)}"
        return "$line · ${fmtGb(totalBytes(ctx))}"
    }

    fun priceLine(): String {
        return "هر گیگابایت ۳ تومان."
    }

    fun rememberMember(ctx: Context, nick: String, since: Long, bytes: Long) {
        // Nicknames are trimmed and lowercased, so "Foo " and "foo" share one entry, and a later
        // report for that key replaces the earlier one.
        val key = nick.trim().lowercase(Locale.ROOT)
        if (key.isBlank()) return
        val root = dir(ctx)
        root.put(
            key,
            JSONObject()
                .put("nick", key)
                .put("since", since)
                .put("bytes", bytes.coerceAtLeast(0L))
                .put("seen", System.currentTimeMillis())
        )
        // The whole directory is rewritten as one JSON string on each call.
        prefs(ctx).edit().putString(KEY_DIR, root.toString()).apply()
    }

    fun memberReport(ctx: Context, nick: String): String {
        // A leading @ is stripped here, so "@foo" looks up the key "foo".
        val key = nick.trim().lowercase(Locale.ROOT).removePrefix("@")
        // A blank nick or "*" lists every stored member, one row per line.
        if (key.isBlank() || key == "*") {
            val root = dir(ctx)
            if (root.length() == 0) return "هنوز عضوی گزارش نداده"
            val lines = ArrayList<String>()
            val it = root.keys()
            while (it.hasNext()) {
                val k = it.next()
                val o = root.optJSONObject(k) ?: continue
                lines.add(
                    formatRow(
                        o.optString("nick"),
                        o.optLong("since"),
                        o.optLong("bytes")
                    )
                )
            }
            return lines.joinToString("\n").ifBlank { "هنوز عضوی گزارش نداده" }
        }
        val one = dir(ctx).optJSONObject(key) ?: return "از @$key گزارشی نرسیده"
        return formatRow(one.optString("nick"), one.optLong("since"), one.optLong("bytes"))
    }

    private fun formatRow(nick: String, since: Long, bytes: Long): String {
        val sinceTxt = if (since > 0L) stamp(since) else "نامشخص"
        return "@$nick · از $sinceTxt · ${fmtGb(bytes)}"
    }

    private fun dir(ctx: Context): JSONObject {
        // Missing or unparseable stored text yields an empty directory instead of an error.
        val raw = prefs(ctx).getString(KEY_DIR, "{}") ?: "{}"
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun stamp(ms: Long): String {
        // The time is formatted in the device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        return fmt.format(Date(ms))
    }

    fun fmtGb(bytes: Long): String {
        // Three decimals in the US locale, so 1,610,612,736 bytes becomes "1.500 GB".
        return String.format(Locale.US, "%.3f GB", gb(bytes))
    }
}
