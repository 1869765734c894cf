/*
 * Stores up to MAX alias strings as one JSON array in private SharedPreferences, and every call is
 * gated by canManage. add and remove rebuild the list from list() and write it back through save,
 * so each write keeps the normalized, deduplicated and capped form.
 */
package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONArray

/** Owner-only list of handle aliases, kept in SharedPreferences. */
object OwnerAliasStore {
    private const val PREF = "nerd_v_owner_alias_v1"
    private const val KEY  = "names"
    const val MAX = 20

    /**
     * Requires the trimmed, lowercased user email to equal one fixed address, and also requires
     * either OwnerDeviceLock check to pass.
     */
    fun canManage(ctx: Context): Boolean =
        UserProfileStore.getUserEmail(ctx).trim().lowercase() == "owner@mail.example" &&
            (OwnerDeviceLock.canOpenPanel(ctx) || OwnerDeviceLock.isThisDevice(ctx))

    /**
     * Malformed JSON reads as empty. Each element loses its outer spaces and one leading "@".
     * Blanks and case-insensitive repeats are dropped, keeping the first spelling, and reading
     * stops at MAX.
     */
    fun list(ctx: Context): List<String> {
        if (!canManage(ctx)) return emptyList()
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val n = arr.optString(i).trim().removePrefix("@")
            if (n.isNotBlank() && out.none { it.equals(n, true) }) out.add(n)
            if (out.size >= MAX) break
        }
        return out
    }

    /**
     * Returns "" on success, or a non-empty message at the first failed check. The checks run in
     * order: access, length 1..32 without whitespace, equal to the user's own handle, already
     * present, list full.
     */
    fun add(ctx: Context, raw: String): String {
        if (!canManage(ctx)) return "Owner nist"
        val name = raw.trim().removePrefix("@")
        if (name.length !in 1..32 || name.any { it.isWhitespace() }) return "Az 1 ta 32"
        val mine = UserProfileStore.publicHandle(ctx)
        if (name.equals(mine, ignoreCase = true)) return "In khode ID ast"
        val now = list(ctx).toMutableList()
        if (now.any { it.equals(name, ignoreCase = true) }) return "In alias hast"
        if (now.size >= MAX) return "Ta 20 ta alias"
        now.add(name); save(ctx, now)
        return ""
    }

    fun remove(ctx: Context, raw: String) {
        if (!canManage(ctx)) return
        val name = raw.trim().removePrefix("@")
        save(ctx, list(ctx).filterNot { it.equals(name, ignoreCase = true) })
    }

    /**
     * take(MAX) caps the list. apply() updates memory at once and writes to disk asynchronously.
     */
    private fun save(ctx: Context, names: List<String>) {
        val arr = JSONArray()
        names.take(MAX).forEach { arr.put(it) }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, arr.toString()).apply()
    }
}
