/*
 * Keeps a rolling log of at most 40 timestamped lines, stored as one JSON array string in private
 * shared preferences. append parses, adds and trims the array, latest returns the newest entries
 * newest-first, and clear removes the key so the next read starts from an empty array.
 */
package com.telnefen.vpnpro

import android.content.Context

object ErrorArchive {
    private const val PREF = "nerd_v_error_archive_v1"
    private const val KEY = "lines"
    private const val MAX = 40

    fun append(ctx: Context, line: String) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Unparseable stored text is replaced by an empty array, so the next append overwrites the
        // old content.
        val arr = try {
            org.json.JSONArray(p.getString(KEY, "[]"))
        } catch (_: Exception) {
            org.json.JSONArray()
        }
        val ts = android.text.format.DateFormat.format("MM-dd HH:mm:ss", System.currentTimeMillis())
        arr.put("[$ts] $line")
        // The oldest entries go first; a 41st line removes index 0 and leaves 40.
        while (arr.length() > MAX) arr.remove(0)
        p.edit().putString(KEY, arr.toString()).apply()
    }

    fun latest(ctx: Context, n: Int = 12): List<String> {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val arr = try {
            org.json.JSONArray(p.getString(KEY, "[]"))
        } catch (_: Exception) {
            org.json.JSONArray()
        }
        val out = ArrayList<String>()
        // With 5 stored lines and n = 12, start is 0 and all 5 are returned, reversed so the
        // newest comes first.
        val start = (arr.length() - n).coerceAtLeast(0)
        for (i in start until arr.length()) out.add(arr.optString(i))
        return out.asReversed()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
