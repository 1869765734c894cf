package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves stream URLs for a channel from iptv-org M3U feeds by name matching,
 * with optional static [SEED] URLs appended as fallbacks.
 */
object IptvOrgResolver {

    const val IPTV_UA = "VLC/3.0.20 LibVLC/3.0.20"

    // Feeds tried in order until enough rows are loaded
    private val FEEDS = listOf(
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/us.m3u",
        "https://cdn.jsdelivr.net/gh/iptv-org/iptv@master/streams/us.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/uk.m3u",
        "https://cdn.jsdelivr.net/gh/iptv-org/iptv@master/streams/uk.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/de.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/cz.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/in.m3u",
        "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/br.m3u",
    )

    // channel id -> static fallback URLs, appended after feed matches
    private val SEED: Map<String, List<String>> = emptyMap()

    private data class Row(val name: String, val tvgId: String, val url: String)
    private val rows = ArrayList<Row>()
    @Volatile
    private var loadedAt = 0L
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val TTL_MS = 30 * 60 * 1000L
    // memo: channel id|name -> winning URL so we don't re-scan the feed for the same channel
    private val hitCache = ConcurrentHashMap<String, String>()

    /** Best-ranked URL for a channel, or "". */
    fun urlFor(nameEn: String, id: String = ""): String = urlsFor(nameEn, id).firstOrNull().orEmpty()

    /** Re-validate candidates with a live fetch (keeps 2xx responses whose body starts like an M3U). */
    fun probeAlive(urls: List<String>): List<String> =
        urls.distinct().filter { it.startsWith("http") }.filter { looksLikeM3u(httpHead(it)) }

    /**
     * All candidate URLs for a channel, best-first: feed name-matches, then the static
     * [SEED], deduplicated. The first result is cached per id|name until the feed reloads.
     */
    fun urlsFor(nameEn: String, id: String = ""): List<String> {
        val key = (id.lowercase() + "|" + nameEn.lowercase())
        // On a hit only the cached top URL is returned, followed by seeds other than that URL; the
        // remaining feed matches are not rescanned.
        hitCache[key]?.let { return listOf(it) + seedFor(id).filter { s -> s != it } }

        ensure()
        val want = nameEn.trim()
        val cid = id.trim().lowercase()
        if (want.isBlank() && cid.isBlank()) return seedFor(id)
        val nickJr = cid.contains("junior") || want.contains("jr", true) || want.contains("junior", true)
        // Scores are only 0, 70 or 90, so the 40 cut keeps any nonzero match.
        val fromList = rows
            .map { it to score(it, want, cid, nickJr) }
            .filter { it.second >= 40 }
            .sortedByDescending { it.second }
            .map { it.first.url }
            .distinct()
        val out = (fromList + seedFor(id)).distinct()
        out.firstOrNull()?.let { hitCache[key] = it }
        return out
    }

    @Synchronized
    private fun ensure() {
        val now = System.currentTimeMillis()
        // Reloads when empty or older than TTL_MS. A failed load leaves rows empty, so the next
        // call retries every feed.
        if (rows.isNotEmpty() && now - loadedAt < TTL_MS) return
        val fresh = ArrayList<Row>()
        val seen = HashSet<String>()
        for (feed in FEEDS) {
            val body = http(feed) ?: continue
            parseM3u(body, fresh, seen)
            // Stops after the first feed that brings the total past 80 rows. Because seen spans
            // all feeds, a name|url pair repeated on a mirror is stored once.
            if (fresh.size > 80) break
        }
        // Rows and hitCache change only on a successful load, so a failed refresh keeps the old
        // data and cache.
        if (fresh.isNotEmpty()) {
            rows.clear(); rows.addAll(fresh); loadedAt = now
            hitCache.clear()
        }
    }

    private fun parseM3u(body: String, out: ArrayList<Row>, seen: HashSet<String>) {
        var pendingId = ""
        var pendingName = ""
        body.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pendingId = Regex("tvg-id=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                    .find(line)?.groupValues?.getOrNull(1).orEmpty()
                // The display name is the text after the last comma, falling back to tvg-name when
                // that is blank.
                pendingName = line.substringAfterLast(',').trim()
                    .ifBlank { Regex("tvg-name=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                        .find(line)?.groupValues?.getOrNull(1).orEmpty() }
            } else if (line.startsWith("http") && pendingName.isNotBlank()) {
                val k = pendingName + "|" + line
                if (seen.add(k)) out.add(Row(pendingName, pendingId, line))
                pendingName = ""; pendingId = ""
            }
        }
    }

    /** 0..100 score: strict identity matching; junk variants rejected. */
    private fun score(row: Row, want: String, id: String, nickJr: Boolean): Int {
        val g = (row.name + " " + row.tvgId).lowercase()
        val w = want.lowercase()
        if (g.isBlank()) return 0
        // reject obvious wrong-show / stub rows (e.g. Pinball)
        if (g.contains("pinball") || g.contains("quiz show") || g.contains("gospel")) return 0
        // Nick Jr rows are rejected unless the request itself mentions jr or junior.
        if (!nickJr && (g.contains("nick jr") || g.contains("nickjr") || (g.contains("junior") && g.contains("nick")))) {
            if (!(w.contains("jr") || w.contains("junior") || id.contains("junior"))) return 0
        }
        // A junior request rejects non-junior rows only when it also targets Nickelodeon.
        if (nickJr && !(g.contains("jr") || g.contains("junior") || g.contains("nickjr"))) {
            if (w.contains("nick") || id.contains("nickelodeon")) return 0
        }
        // Cartoon Network flagship must not land on branded subnets
        if ((w.contains("cartoon network") || id == "cartoon_network") && !(g.contains("cartoon network") || g.contains("cartoonnetwork"))) return 0
        // Nickelodeon flagship must not land on jr-only or unrelated
        if ((w.contains("nickelodeon") || id == "nickelodeon") && !g.contains("nickelodeon")) return 0
        // Disney Channel must not alternate with Disney Jr listings
        if ((w.contains("disney channel") || id == "disney_channel") && !(g.contains("disney channel") || g.contains("disneychannel"))) return 0
        if ((w.contains("disney junior") || id == "disney_junior") && !(g.contains("disney junior") || g.contains("disney jr") || g.contains("disneyjunior"))) return 0
        // A plain substring hit needs a wanted name of at least 8 characters, so short names
        // cannot match inside unrelated rows. For example, "disney channel" (14 chars) inside
        // "disney channel east" scores 90.
        if (g.contains(w) && w.length >= 8) return 90
        val toks = w.split(' ').filter { it.length >= 4 }
        // Otherwise every word of 4+ characters must appear. "Cartoon Network HD" keeps "cartoon"
        // and "network" and drops "hd", scoring 70. A name with no such words scores 0 here.
        if (toks.isNotEmpty() && toks.all { g.contains(it) }) return 70
        return 0
    }

    /**
     * Scans the ir.m3u feed for a replacement URL not in [dead]; returns the first
     * probe-alive match among the top-ranked candidates, or "".
     */
    fun huntReplacement(nameEn: String, id: String, dead: Set<String>): String {
        val fresh = ArrayList<Row>()
        val seen = HashSet<String>()
        for (feed in listOf(
            "https://raw.githubusercontent.com/iptv-org/iptv/master/streams/ir.m3u",
            "https://cdn.jsdelivr.net/gh/iptv-org/iptv@master/streams/ir.m3u",
        )) {
            val body = http(feed) ?: continue
            parseM3u(body, fresh, seen)
            // The first mirror yielding any row wins; the second is tried only if the first fails
            // or parses empty.
            if (fresh.isNotEmpty()) break
        }
        if (fresh.isEmpty()) return ""
        val want = nameEn.trim()
        val cid = id.trim().lowercase()
        val nickJr = cid.contains("junior") || want.contains("jr", true) || want.contains("junior", true)
        // rank by score, drop known-dead URLs
        val ranked = fresh
            .map { it to score(it, want, cid, nickJr) }
            .filter { it.second >= 40 }
            .sortedByDescending { it.second }
            .map { it.first.url }
            .filter { it !in dead }
            .distinct()
        // Probing only the top 6 bounds the wait to roughly 6 × (7 s connect + 7 s read).
        return probeAlive(ranked.take(6)).firstOrNull().orEmpty()
    }

    private fun seedFor(id: String): List<String> = SEED[id.trim().lowercase()].orEmpty()

    private fun http(url: String): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 12000; c.readTimeout = 12000; c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", IPTV_UA)
        return try {
            // Non-2xx responses and any exception both give null, so the caller skips that feed.
            if (c.responseCode !in 200..299) null else c.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun httpHead(url: String): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 7000; c.readTimeout = 7000; c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", IPTV_UA)
        c.setRequestProperty("Accept", "*/*")
        return try {
            if (c.responseCode !in 200..299) null else c.inputStream.bufferedReader().use { r ->
                val buf = CharArray(48); var n = 0
                while (n < 48) { val k = r.read(buf, n, 48 - n); if (k < 0) break; n += k }
                String(buf, 0, n)
            }
        } catch (e: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun looksLikeM3u(head: String?): Boolean {
        val b = head?.trim().orEmpty()
        // Accepts a playlist header, an HLS tag, or a bare #EXTINF at the start.
        return b.startsWith("#EXTM3U") || b.startsWith("#EXT-X") || b.startsWith("#EXTINF")
    }
}
