/*
 * Stores all playlists as one JSON array string in private SharedPreferences, with the best
 * playlist's id kept under a separate key. Each change reads the whole list through all, edits it
 * and writes it back whole through save. all and bestId seed a default playlist, with id
 * best_default and two radio tracks, the first time the list key is missing, and they mark it
 * best.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object PlaylistStore {
    private const val PREF = "nerd_v_playlists_v1"
    private const val KEY = "lists"
    private const val KEY_BEST = "best_id"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Playlist> {
        // Seeding first means the very first read already returns the default playlist.
        ensureSeed(ctx)
        val arr = JSONArray(sp(ctx).getString(KEY, "[]") ?: "[]")
        val out = mutableListOf<Playlist>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val trs = mutableListOf<PlaylistTrack>()
            val ta = o.optJSONArray("tracks") ?: JSONArray()
            for (j in 0 until ta.length()) {
                val t = ta.getJSONObject(j)
                // Missing title or url fields read as empty strings, and a missing type reads as
                // audio.
                trs.add(PlaylistTrack(t.optString("title"), t.optString("url"), t.optString("type", "audio")))
            }
            // A missing id throws, and a missing name falls back to List.
            out.add(Playlist(o.getString("id"), o.optString("name", "List"), trs))
        }
        return out
    }

    private fun save(ctx: Context, list: List<Playlist>) {
        val arr = JSONArray()
        list.forEach { pl ->
            val o = JSONObject()
            o.put("id", pl.id); o.put("name", pl.name)
            val ta = JSONArray()
            pl.tracks.forEach { t ->
                val to = JSONObject()
                to.put("title", t.title); to.put("url", t.url); to.put("type", t.type)
                ta.put(to)
            }
            o.put("tracks", ta)
            arr.put(o)
        }
        // apply updates the in-memory preferences at once, so the next all() call sees the new
        // list.
        sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    private fun ensureSeed(ctx: Context) {
        // A saved empty array still counts as present, so deleting every playlist does not bring
        // the seed back.
        if (sp(ctx).contains(KEY)) return
        val def = Playlist("best_default", "Best Playlist", listOf(
            PlaylistTrack(BreakzHighSeed.TITLE, BreakzHighSeed.STREAM, "radio"),
            PlaylistTrack("FIP", "https://icecast.radiofrance.fr/fip-midfi.mp3", "radio")
        ))
        save(ctx, listOf(def))
        sp(ctx).edit().putString(KEY_BEST, def.id).apply()
    }

    fun bestId(ctx: Context): String { ensureSeed(ctx); return sp(ctx).getString(KEY_BEST, "best_default") ?: "best_default" }
    fun setBest(ctx: Context, id: String) { sp(ctx).edit().putString(KEY_BEST, id).apply() }
    fun best(ctx: Context): Playlist? {
        val id = bestId(ctx)
        // Falls back to the first playlist when the stored best id matches nothing, and returns
        // null only when there are no playlists.
        return all(ctx).find { it.id == id } ?: all(ctx).firstOrNull()
    }

    fun create(ctx: Context, name: String): Playlist {
        val list = all(ctx).toMutableList()
        // The id is pl_ followed by the current time in milliseconds, and a blank name becomes
        // Playlist.
        val p = Playlist("pl_${System.currentTimeMillis()}", name.ifBlank { "Playlist" }, emptyList())
        list.add(p); save(ctx, list); return p
    }

    fun rename(ctx: Context, id: String, name: String) {
        // A blank new name keeps the old one.
        val list = all(ctx).map { if (it.id == id) it.copy(name = name.ifBlank { it.name }) else it }
        save(ctx, list)
    }

    fun delete(ctx: Context, id: String) {
        // The seeded playlist cannot be deleted. When the deleted playlist was the best one, best
        // falls back to the seed.
        if (id == "best_default") return
        val list = all(ctx).filterNot { it.id == id }
        save(ctx, list)
        if (bestId(ctx) == id) setBest(ctx, "best_default")
    }

    fun addTrack(ctx: Context, id: String, track: PlaylistTrack) {
        // An id that matches nothing leaves the list as it was, but it is still written back.
        val list = all(ctx).map { if (it.id != id) it else it.copy(tracks = it.tracks + track) }
        save(ctx, list)
    }

    fun removeTrack(ctx: Context, id: String, url: String) {
        val list = all(ctx).map { pl ->
            if (pl.id == id) pl.copy(tracks = pl.tracks.filterNot { it.url == url }) else pl
        }
        save(ctx, list)
    }
}
