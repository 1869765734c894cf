/*
 * Keeps a list of BoxSource entries as one JSON array string in private shared preferences. all
 * parses that string. addAll, remove and clear each rewrite the whole list through save and call
 * Mp3PortalBank.invalidate when entries changed; clear calls it every time.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

/** Persisted user-added / imported portals. */
object DiscoveredSourceStore {
    private const val PREF = "nerd_v_box_sources_v1"
    private const val KEY = "json"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<BoxSource> {
        val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
        // Stored text that is not a JSON array reads as an empty list. Non-object elements are
        // dropped, as are entries with a blank id or a url not starting with "http".
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                BoxSource(
                    id = o.optString(""), name = o.optString("name"),
                    url = o.optString("url"), region = o.optString("region"),
                    kind = o.optString("kind", ""),
                    type = o.optString("type", "portal"),
                ).takeIf { it.id.isNotBlank() && it.url.startsWith("http") }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addAll(ctx: Context, items: List<BoxSource>): Int {
        val cur = all(ctx).toMutableList()
        val seen = cur.map { it.url.trimEnd(*charArrayOf()).lowercase() }.toMutableSet()
        var added = 0
        for (s in items) {
            val u = s.url.trimEnd(*charArrayOf()).lowercase()
            if (u in seen) continue
            seen += u; cur += s; added++
        }
        // The list is saved even when nothing was added, so entries that all dropped on read are
        // removed from storage.
        save(ctx, cur)
        if (added > 0) Mp3PortalBank.invalidate()
        return added
    }

    fun remove(ctx: Context, idOrName: String): Int {
        // A query like "@Host.com" matches by id or host after "@" is stripped and the text
        // lowercased. Names are compared to the trimmed input, ignoring case.
        val q = idOrName.trim().lowercase().removePrefix("@")
        val cur = all(ctx)
        val keep = cur.filterNot {
            it.id.equals(q, true) || it.name.equals(idOrName.trim(), true) ||
                    Uri.parse(it.url).host.equals(q, true)
        }
        val removed = cur.size - keep.size
        save(ctx, keep)
        if (removed > 0) Mp3PortalBank.invalidate()
        return removed
    }

    fun clear(ctx: Context) { save(ctx, emptyList()); Mp3PortalBank.invalidate() }

    private fun save(ctx: Context, items: List<BoxSource>) {
        val arr = JSONArray()
        for (s in items) {
            arr.put(JSONObject().put("", s.id).put("name", s.name).put("url", s.url)
                .put("region", s.region).put("kind", s.kind).put("type", s.type))
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
