/*
 * Builds the list of music portals from the bundled JSON asset. It then adds each "portal" source
 * from DiscoveredSourceStore whose home URL is not already listed. The merged list is kept only
 * when a Context was supplied. The region and kind filters, the placeholder search items and the
 * id/name/thumbnail triples all go through all(), so they share that one cached list until
 * invalidate() clears it.
 */
package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONObject

/**
 * Catalog of [Mp3Portal] entries read from `assets/mp3_portals.json`, extended with
 * portal sources from [DiscoveredSourceStore].
 */
object Mp3PortalBank {

    /**
     * Volatile only makes a stored list visible across threads. Two first calls can still both
     * load and merge before either one stores its result.
     */
    @Volatile
    private var cached: List<Mp3Portal>? = null

    /**
     * The next all() call with a Context rereads the asset and the discovered sources.
     */
    fun invalidate() { cached = null }

    fun all(ctx: Context? = null): List<Mp3Portal> {
        cached?.let { return it }
        val merged = load(ctx).toMutableList()
        if (ctx != null) {
            val seen = merged.map { it.home.trimEnd('/').lowercase() }.toMutableSet()
            for (src in DiscoveredSourceStore.all(ctx)) {
                if (src.type != "portal") continue
                val key = src.url.trimEnd('/').lowercase()
                if (key !in seen) {
                    seen.add(key)
                    merged.add(
                        Mp3Portal(
                            id = src.id,
                            name = src.name,
                            region = src.region,
                            home = src.url,
                            kind = src.kind,
                        ),
                    )
                }
            }
        }
        // Without a context nothing was read, so nothing is kept for the calls that bring one.
        if (ctx != null) cached = merged
        return merged
    }

    /** Portals filtered by region tag. */
    fun fa(ctx: Context? = null): List<Mp3Portal> =
        all(ctx).filter { it.region == "fa" }

    /** Portals filtered by region tag. */
    fun ru(ctx: Context? = null): List<Mp3Portal> =
        all(ctx).filter { it.region == "ru" }

    /** Portals whose kind supports live scraping. */
    fun liveScrape(ctx: Context? = null): List<Mp3Portal> =
        all(ctx).filter { it.kind == "s" || it.kind == "dle" || it.kind == "q" || it.kind == "path" }

    /**
     * After trimming, a query shorter than two characters yields nothing. A region of "fa" or "ru"
     * narrows the pool, and any other value, null included, uses every portal.
     */
    fun stubItems(ctx: Context, query: String, region: String? = null, limit: Int = 36): List<MediaItem> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val pool = when {
            region == "fa" -> fa(ctx)
            region == "ru" -> ru(ctx)
            else -> all(ctx)
        }
        val thumb = "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200"
        // The index goes into the id, so each item id in one result is distinct. Portals beyond
        // limit are dropped before mapping.
        return pool.take(limit).mapIndexed { idx, p ->
            val flag = if (p.region == "fa") "🇮🇷" else "🌐"
            MediaItem(
                id = "bank_${p.id}_$idx",
                title = p.name,
                artist = flag + " " + p.name,
                source = p.id,
                platformTitle = p.home,
                durationLabel = "",
                coverUrl = thumb,
                downloadUrl128 = "",
                downloadUrl320 = "",
                subtitle = "Portal · ${p.home} · tap to resolve",
                playQuery = q,
            )
        }
    }

    /** Triples of id, name and thumbnail for the [fa] portals. */
    fun triplesFa(ctx: Context? = null): List<Triple<String, String, String>> {
        val thumb = "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200"
        return fa(ctx).map { Triple(it.id, it.name, thumb) }
    }

    /**
     * Any exception gives an empty list, for example a missing asset or a missing "portals" array.
     * Entries that are not objects, have a blank id, or whose home does not start with "http" are
     * skipped.
     */
    private fun load(ctx: Context?): List<Mp3Portal> {
        if (ctx == null) return emptyList()
        return try {
            val raw = ctx.assets.open("mp3_portals.json").bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            val arr = root.getJSONArray("portals")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                Mp3Portal(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    region = o.optString("region"),
                    home = o.optString("home"),
                    kind = o.optString("kind", ""),
                ).takeIf { it.id.isNotBlank() && it.home.startsWith("http") }
            }
        } catch (_: Exception) {
            // Missing or malformed asset.
            emptyList()
        }
    }
}
