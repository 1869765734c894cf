/*
 * Keeps the Media hub's favorites as one set of "kind:id" strings in private SharedPreferences,
 * alongside per-track "title||url" metadata strings. toggle flips a key and, for radio and
 * YouTube, calls that engine's own toggle only when its state disagrees. resolveAll first merges
 * the engines' favorites into the set, then maps each key to a FavEntry through the matching
 * catalog and sorts by title. addTrack derives a track id, saves its metadata and adds it through
 * toggle.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences

/**
 * Single unified favorites store for the Media hub. Stores string keys
 * "kind:id". Bridges radio/youtube favorites into one list so they show in
 * one place.
 */
object MediaFavoritesStore {

    private const val PREF = "vpn_pro_media_favs_v1"
    private const val KEY = "entries"

    const val KIND_RADIO = "radio"
    const val KIND_YT = "yt"
    const val KIND_POD = "pod"
    const val KIND_SAT = "sat"
    const val KIND_TRACK = "track"

    private fun pref(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun putTrackMeta(ctx: Context, id: String, title: String, url: String) {
        // Metadata shares the preferences file with the set but sits under its own key; resolveAll
        // splits it at the first "||".
        pref(ctx).edit().putString("track_meta|$id", "$title||$url").apply()
    }

    /** Persist a stream URL in the "Saved" favorites list.
     *  The id is built from the title and URL hashes, so the same pair isn't stored twice. */
    fun addTrack(ctx: Context, title: String, url: String): Boolean {
        // Same title and URL always give the same id, e.g. title "A" (hash 65) yields "t_65_"
        // followed by the URL's hash code.
        val id = "t_" + title.hashCode().toString() + "_" + url.hashCode().toString()
        // Metadata is rewritten even when the track is already a favorite; a blank title is stored
        // as "Saved".
        putTrackMeta(ctx, id, title.ifBlank { "Saved" }, url)
        // Checking first stops toggle from removing an existing entry, so addTrack returns true on
        // both paths.
        if (isFavorite(ctx, KIND_TRACK, id)) return true
        return toggle(ctx, KIND_TRACK, id) // → true
    }

    fun key(kind: String, id: String) = "$kind:$id"

    /**
     * Works on a copy so edits never touch the set instance SharedPreferences hands out; a missing
     * entry gives an empty set.
     */
    private fun rawSet(ctx: Context): MutableSet<String> =
        pref(ctx).getStringSet(KEY, emptySet())?.toMutableSet() ?: mutableSetOf()

    fun isFavorite(ctx: Context, kind: String, id: String): Boolean =
        rawSet(ctx).contains(key(kind, id))

    /** Toggle favorite for any media type. Mirrors radio/youtube state into
     *  their engines. Returns new state. */
    fun toggle(ctx: Context, kind: String, id: String): Boolean {
        val set = rawSet(ctx)
        val k = key(kind, id)
        val nowFav = if (set.contains(k)) { set.remove(k); false } else { set.add(k); true }
        // The whole updated set replaces the stored one.
        pref(ctx).edit().putStringSet(KEY, set).apply()
        when (kind) {
            KIND_RADIO -> {
                // Comparing first keeps the engine from being flipped back when it already
                // matches.
                if (RadioEngine.isFavorite(ctx, id) != nowFav) RadioEngine.toggleFavorite(ctx, id)
            }
            KIND_YT -> {
                if (YoutubeChannelEngine.isFavorite(ctx, id) != nowFav)
                    YoutubeChannelEngine.toggleFavorite(ctx, id)
            }
        }
        return nowFav
    }

    fun allKeys(ctx: Context): Set<String> = rawSet(ctx).toSet()

    data class FavEntry(
        val kind: String,
        val id: String,
        val title: String,
        val subtitle: String,
        val icon: String,
        val streamUrl: String,
        val isVideo: Boolean,
        val isVip: Boolean
    )

    /** Resolve favorite keys into entries (sync favorites from radio/youtube engines). */
    fun resolveAll(ctx: Context): List<FavEntry> {
        val set = rawSet(ctx)
        // Sync from engines so items favorited there show too.
        var changed = false
        // Engine favorites are only added here, never removed, so a key dropped in an engine stays
        // in this set.
        for (id in RadioEngine.favoriteIds(ctx)) {
            val k = key(KIND_RADIO, id)
            if (set.add(k)) changed = true
        }
        for (ch in YoutubeChannelEngine.favorites(ctx)) {
            val k = key(KIND_YT, ch.id)
            if (set.add(k)) changed = true
        }
        // Writes back only when the merge added at least one key.
        if (changed) pref(ctx).edit().putStringSet(KEY, set).apply()

        val out = mutableListOf<FavEntry>()
        for (raw in set) {
            // The limit keeps later colons in the id, e.g. "yt:a:b" gives kind "yt" and id "a:b".
            val parts = raw.split(":", limit = 2)
            if (parts.size != 2) continue
            val kind = parts[0]; val id = parts[1]
            when (kind) {
                KIND_RADIO -> {
                    // Keys whose id no longer resolves are skipped for display but stay stored.
                    val s = RadioEngine.resolveById(id) ?: continue
                    out.add(FavEntry(KIND_RADIO, s.id, s.nameFa, s.nameEn, s.emoji, s.streamUrl, false, false))
                }
                KIND_YT -> {
                    val c = YoutubeChannelEngine.CHANNELS.firstOrNull { it.id == id } ?: continue
                    out.add(FavEntry(KIND_YT, c.id, c.nameFa, c.nameEn, c.icon, "", true, false))
                }
                KIND_POD -> {
                    val p = PodcastEngine.findPodcast(id) ?: continue
                    out.add(FavEntry(KIND_POD, p.id, p.titleFa, p.host, p.emoji, p.streamUrl.ifBlank { "podcast://${p.id}" }, false, false))
                }
                KIND_SAT -> {
                    val c = LiveTvManager.SATELLITE_CHANNELS.firstOrNull { it.id == id } ?: continue
                    out.add(FavEntry(KIND_SAT, c.id, c.nameFa, c.nameEn + " · " + c.category, c.emoji, c.streamUrl, true, true))
                }
                KIND_TRACK -> {
                    // "title||url" stored under the track_meta key
                    val meta = pref(ctx).getString("track_meta|$id", "") ?: ""
                    val bits = meta.split("||", limit = 2)
                    // Missing metadata reads as "", which splits to one blank part, so the title
                    // falls back to the id and the URL to "".
                    val title = bits.getOrNull(0)?.ifBlank { id } ?: id
                    val url = bits.getOrNull(1) ?: ""
                    out.add(FavEntry(KIND_TRACK, id, title, "Saved", "💾", url, false, false))
                }
            }
        }
        // Set iteration order is not fixed, so sorting gives a stable list.
        return out.sortedBy { it.title }
    }
}
