/*
 * Finds directly downloadable audio files for a song query. It fetches search pages from several
 * music portals and pulls audio-looking URLs out of the raw HTML with regexes. search is the hub:
 * for up to two query variants it runs the dedicated portal scrapers and a parallel probe of bank
 * portals, then filters and deduplicates. resolve scores those hits against the title and artist
 * to pick one stream, while searchMediaItems and searchMuzrecordItems map hits to media items.
 * Network and parse failures are swallowed and become empty results, so callers see fewer hits
 * rather than exceptions; every call blocks on HTTP.
 */
package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Searches MP3 portals by scraping their HTML for direct audio links.
 */
object DirectMp3Portals {

    /**
     * One candidate link; extractHits sets artist and source to the same portal name, uses the
     * page title as title and leaves thumb empty.
     */
    data class Hit(
        val url: String,
        val title: String,
        val artist: String,
        val source: String,
        val thumb: String = ""
    )

    /**
     * Returns the best-scoring hit across up to three query variants, or null when nothing scores
     * at least 3; foreignOnly goes to search as includeMuzrecord, so true adds that portal rather
     * than restricting to it.
     */
    fun resolve(
        title: String,
        artist: String = "",
        foreignOnly: Boolean = false
    ): ResolvedStream? {
        val clean = title.trim()
        val a = artist.trim()
        /**
         * At least one of title or artist needs two characters; otherwise there is nothing to
         * query.
         */
        if (clean.length < 2 && a.length < 2) return null
        /**
         * Insertion-ordered set, so a variant that repeats another is searched once; with an empty
         * artist, combined equals the bare title and only one query runs.
         */
        val queryVariants = linkedSetOf<String>()
        val combined = "$clean $a".trim()
        if (combined.length >= 2) queryVariants.add(combined)
        if (clean.length >= 2) queryVariants.add(clean)
        /**
         * The artist-first order is added only for artists of three or more characters.
         */
        if (a.length >= 3 && clean.length >= 2) queryVariants.add("$a $clean")
        var bestHit: Hit? = null
        var bestScore = 0
        for (q in queryVariants) {
            for (hit in search(q, foreignOnly)) {
                // Example: title "Numb", artist "Linkin Park", URL ending in linkin_park_numb.mp3
                // gives 3 for numb, 3 each for linkin and park, and 2 for .mp3, a score of 11.
                val s = score(hit, clean, a)
                // Strict greater-than keeps the earliest hit on ties, so the portal order inside
                // search decides between equal scores.
                if (s > bestScore) {
                    bestScore = s
                    bestHit = hit
                }
            }
            // A score of 5 ends the variant loop; one matched token (3) in an .mp3 link (2)
            // already reaches it.
            if (bestScore >= 5) break
        }
        val hit = bestHit ?: return null
        if (bestScore < 3 && !looksAudio(hit.url)) return null
        /**
         * Without any token match a hit can reach at most 3, through an .mp3 URL plus the source
         * bonus; everything below 3 is rejected.
         */
        if (bestScore < 3) return null
        /**
         * The title falls back to the query title, then the artist; the artist falls back to the
         * portal name.
         */
        return ResolvedStream(
            hit.url,
            null,
            hit.title.ifBlank { clean.ifBlank { a } },
            hit.artist.ifBlank { hit.source },
            hit.thumb
        )
    }

    /**
     * Portal search results as media items, deduplicated by URL and capped at [limit].
     */
    fun searchMediaItems(
        query: String,
        limit: Int = 8,
        includeMuzrecord: Boolean = false
    ): List<MediaItem> {
        val q = query.trim()
        // Queries under two characters return an empty list without any network request.
        if (q.length < 2) return emptyList()
        // distinctBy runs before take, so limit counts unique URLs.
        return search(q, includeMuzrecord = includeMuzrecord)
            .distinctBy { it.url }
            .take(limit)
            .mapIndexed { idx, hit ->
                val id = "portal_${hit.source}_$idx"
                MediaItem(
                    id = id,
                    title = hit.title.ifBlank { q },
                    artist = hit.artist.ifBlank { hit.source },
                    source = hit.source,
                    platformTitle = hit.source,
                    subtitle = "Direct MP3 · ${hit.source}",
                    durationLabel = "MP3",
                    coverUrl = hit.thumb,
                    downloadUrl128 = hit.url,
                    downloadUrl320 = hit.url,
                    playQuery = q
                )
            }
    }

    /**
     * Muzrecord-only results as media items: audio-looking URLs only, deduplicated by URL.
     */
    fun searchMuzrecordItems(query: String, limit: Int = 8): List<MediaItem> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val hits = ArrayList<Hit>()
        // All hits from both variants are collected with no early stop, unlike search.
        for (v in DownloadWordBank.searchQueries(q).take(2)) {
            try {
                // A failing variant is skipped and the other still runs.
                hits.addAll(muzrecord(v))
            } catch (_: Exception) {}
        }
        return hits
            .filter { looksAudio(it.url) }
            .distinctBy { it.url }
            .take(limit)
            .mapIndexed { idx, hit ->
                MediaItem(
                    id = "portal_${hit.source}_$idx",
                    title = hit.title.ifBlank { q },
                    artist = hit.artist.ifBlank { hit.source },
                    source = hit.source,
                    platformTitle = "Muzrecord · foreign",
                    subtitle = "Direct MP3 · Muzrecord · foreign",
                    durationLabel = "MP3",
                    coverUrl = hit.thumb,
                    downloadUrl128 = hit.url,
                    downloadUrl320 = hit.url,
                    playQuery = q
                )
            }
    }

    /**
     * Portals run in this order: optional Muzrecord, then MP3.TJ, MP3Party and Hitmo, then the
     * bank; each call has its own try, so one failing portal does not stop the rest.
     */
    fun search(query: String, includeMuzrecord: Boolean = false): List<Hit> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val hits = ArrayList<Hit>()
        val variants = DownloadWordBank.searchQueries(q).take(2)
        for (v in variants) {
            if (includeMuzrecord) {
                try { hits.addAll(muzrecord(v)) } catch (_: Exception) {}
            }
            try { hits.addAll(mp3tj(v)) } catch (_: Exception) {}
            try { hits.addAll(mp3party(v)) } catch (_: Exception) {}
            try { hits.addAll(hitmo(v)) } catch (_: Exception) {}
            try { hits.addAll(searchBank(v)) } catch (_: Exception) {}
            // Stop trying further variants once a direct file has been found.
            if (hits.any { isDirectFile(it.url) }) break
        }
        // distinctBy keeps the first occurrence, so earlier portals keep their place in the list.
        return hits.filter { looksAudio(it.url) }.distinctBy { it.url }
    }

    /** Whether the URL looks like a direct downloadable file. */
    fun isDirectFile(url: String): Boolean {
        val u = url.lowercase()
        if (!u.startsWith("http")) return false
        if (isJunk(u)) return false
        // Stricter than looksAudio: a generic "download" URL on a known portal does not count,
        // only audio extensions and the DLE download endpoint do.
        return u.contains(".mp3") || u.contains(".m4a") || u.contains(".aac") ||
            u.contains("/engine/download.php")
    }

    /**
     * Probes one portal with each search kind and returns the first hits that are direct files.
     */
    fun huntDirect(home: String, query: String, name: String): List<Hit> {
        val q = query.trim()
        // Needs a query of two or more characters and an http(s) home page.
        if (q.length < 2 || !home.startsWith("http")) return emptyList()
        val region = DownloadWordBank.guess(q)
        val base = home.trimEnd('/')
        // Tries each search kind in turn on the same home page and returns as soon as one yields
        // direct files; the dle kind goes through dleSearch, the others through searchUrl.
        for (kind in listOf("dle", "s", "path", "q")) {
            val p = Mp3Portal("hunt", name, region, base, kind)
            val hits = try {
                probePortal(p, q)
            } catch (_: Exception) {
                emptyList()
            }
            val direct = hits.filter { isDirectFile(it.url) }
            if (direct.isNotEmpty()) return direct
        }
        return emptyList()
    }

    // Probes up to 24 bank portals in parallel and collects their hits.
    private fun searchBank(query: String): List<Hit> {
        // These ids are excluded so that portals with their own scrapers are not probed twice.
        val skip = setOf("mp3tj", "muzrecord", "muzrecord2", "mp3party", "hitmo", "hitmotop")
        val portals = Mp3PortalBank.liveScrape()
            .filter { it.kind != "rj" && it.id !in skip }
        val hot = BoxEngine.hotRegion
        // Hot region first, then the two regional groups, then the rest.
        val fa = portals.filter { it.region == "fa" }.take(8)
        val ru = portals.filter { it.region == "ru" }.take(8)
        val hotOnly = portals.filter { it.region == hot }.take(8)
        val world = portals.filter { it.region !in setOf("fa", "ru") }.take(8)
        // Example: with hot region fa, hotOnly equals fa and collapses, leaving up to 8 fa, 8 ru
        // and 8 world portals, which is exactly 24.
        val ordered = (hotOnly + fa + ru + world).distinctBy { it.id }.take(24)
        // The pool has 8 threads, so at most 8 probes run at once and the rest wait in its queue.
        val futures = ordered.map { portal ->
            bankPool.submit(Callable<List<Hit>> {
                try {
                    probePortal(portal, query)
                } catch (_: Exception) {
                    emptyList()
                }
            })
        }
        val out = ArrayList<Hit>()
        for (f in futures) {
            try {
                // Futures are awaited in turn for up to 5 seconds each, so later probes get extra
                // time while earlier ones are awaited; a timed-out probe keeps running in the pool
                // and its result is dropped.
                out.addAll(f.get(5, TimeUnit.SECONDS))
            } catch (_: Exception) {
            }
        }
        return out
    }

    private fun probePortal(p: Mp3Portal, query: String): List<Hit> {
        val enc = enc(query)
        // The dle kind searches through dleSearch with the default timeout; all other kinds GET
        // the portal's search URL with 5 seconds.
        val html = if (p.kind == "dle") {
            dleSearch(p.home, enc)
        } else {
            httpGet(p.searchUrl(query), p.home, timeoutMs = 5000)
        } ?: return emptyList()
        // Pages under 800 characters are treated as error or empty pages.
        if (html.length < 800) return emptyList()
        // This marker ends the probe with no hits.
        if (html.contains("page_geo_content")) return emptyList()
        var hits = extractHits(html, p.home, p.name, query)
        // Only follow post pages if the search page had no direct files; stop at the first page that has one.
        if (!hits.any { isDirectFile(it.url) }) {
            // At most five post pages are fetched.
            for (post in htmlPostLinks(html, p.home).take(5)) {
                val body = httpGet(post, p.home, timeoutMs = 5000) ?: continue
                val more = extractHits(body, p.home, p.name, query)
                if (more.any { isDirectFile(it.url) }) return more
                // Replaced rather than appended: if no post page has a direct file, the result is
                // the hits of the last post page fetched.
                hits = more
            }
        }
        return hits
    }

    private fun muzrecord(q: String): List<Hit> {
        val enc = enc(q)
        var searchPages = ArrayList<Pair<String, String>>()
        // Both mirrors are searched up front, so two searches are paid for even when the first
        // already has hits.
        for (base in listOf(
            "https://new.muzrecord.com",
            "https://muzrecord.com"
        )) {
            val html = dleSearch(base, enc) ?: continue
            searchPages.add(base to html)
        }
        val hits = ArrayList<Hit>()
        for ((base, html) in searchPages) {
            hits.addAll(extractHits(html, base, "Muzrecord", q))
            if (hits.isNotEmpty()) return hits
            // Up to four post pages per mirror are tried, each with the default 11-second timeout,
            // and the first non-empty extraction is returned.
            for (p in htmlPostLinks(html, base).take(4)) {
                val body = httpGet(p, base) ?: continue
                hits.addAll(extractHits(body, base, "Muzrecord", q))
                if (hits.isNotEmpty()) return hits
            }
        }
        return hits
    }

    private fun mp3tj(q: String): List<Hit> {
        val enc = enc(q)
        val base = "https://mp3.tj"
        val html = dleSearch(base, enc) ?: return emptyList()
        // Requires 1200 characters, stricter than the 800 that dleSearch already checked.
        if (html.contains("page_geo_content") || html.length < 1200) return emptyList()
        val hits = ArrayList<Hit>()
        hits.addAll(extractHits(html, base, "MP3.TJ", q))
        if (hits.isNotEmpty()) return hits
        for (p in htmlPostLinks(html, base).take(4)) {
            val body = httpGet(p, base) ?: continue
            hits.addAll(extractHits(body, base, "MP3.TJ", q))
            if (hits.isNotEmpty()) return hits
        }
        return hits
    }

    private fun mp3party(q: String): List<Hit> {
        val enc = enc(q)
        val base = "https://mp3party.net"
        val html = httpGet("$base/search?q=$enc", base) ?: return emptyList()
        val hits = extractHits(html, base, "MP3Party", q)
        if (hits.isNotEmpty()) return hits
        // When the search page has no audio links, up to four song pages linked under /music/ or
        // /songs/ are scanned instead.
        val songPages = HREF.findAll(html)
            .map { it.groupValues[1] }
            .map { abs(base, it) }
            .filter { it.contains("mp3party") && (it.contains("/music/") || it.contains("/songs/")) }
            .distinct()
            .take(4)
        val out = ArrayList<Hit>()
        for (p in songPages) {
            val body = httpGet(p, base) ?: continue
            out.addAll(extractHits(body, base, "MP3Party", q))
            if (out.isNotEmpty()) return out
        }
        return out
    }

    private fun hitmo(q: String): List<Hit> {
        val enc = enc(q)
        for (base in listOf("https://rus.hitmotop.com", "https://hitmo.top")) {
            // Tries the query-parameter URL and then the path form; the elvis chain moves on when
            // a request fails or returns a non-2xx status.
            val html = httpGet("$base/search?q=$enc", base)
                ?: httpGet("$base/search/$enc", base) ?: continue
            val hits = extractHits(html, base, "Hitmo", q)
            if (hits.isNotEmpty()) return hits
        }
        return emptyList()
    }

    private fun dleSearch(base: String, enc: String): String? {
        // Keep a GET result only if the page is long enough.
        for (u in listOf(
            "$base/index.php?do=search&subaction=search&story=$enc",
            "$base/?do=search&subaction=search&story=$enc"
        )) {
            // Short pages are skipped, so a stub response moves on to the next URL form.
            val page = httpGet(u, base)
            if (page != null && page.length > 800) return page
        }
        // POST fallback when no GET search returned a usable page.
        val post = httpPost("$base/index.php?do=search", "do=search&subaction=search&story=$enc", base)
        if (!post.isNullOrBlank() && post.length > 800) return post
        return null
    }

    private fun extractHits(html: String, base: String, source: String, query: String): List<Hit> {
        // Keeps discovery order and drops repeats: absolute .mp3 links first, then data
        // attributes, then DLE download links, then audio-looking hrefs.
        val urls = LinkedHashSet<String>()
        for (m in MP3_ABS.findAll(html)) urls.add(m.value)
        for (m in DATA_FILE.findAll(html)) urls.add(abs(base, m.groupValues[1]))
        // The match may be only a path, which abs joins to the base; absolute matches pass through
        // unchanged.
        for (m in DLE_DL.findAll(html)) urls.add(abs(base, m.value))
        for (m in HREF.findAll(html)) {
            val u = abs(base, m.groupValues[1])
            if (looksAudio(u)) urls.add(u)
        }
        // Every hit from one page shares the page title.
        val title = guessTitle(html, query)
        // Data-attribute and DLE matches were not checked yet, so all URLs are filtered here and
        // capped at twelve.
        return urls
            .filter { looksAudio(it) && !isJunk(it) }
            .take(12)
            .map { Hit(url = it, title = title, artist = source, source = source) }
    }

    private fun htmlPostLinks(html: String, base: String): List<String> {
        val out = LinkedHashSet<String>()
        for (m in POST_HTML.findAll(html)) {
            // Group 0 is the whole match, host included, so it is already absolute.
            out.add(abs(base, m.groupValues[0]))
        }
        for (m in HREF.findAll(html)) {
            val u = abs(base, m.groupValues[1])
            // Other .html hrefs count only when they lie under the base or mention one of the two
            // post hosts.
            if (u.endsWith(".html", ignoreCase = true) &&
                (u.startsWith(base) ||
                    u.contains("muzrecord", true) || u.contains("mp3.tj", true))) {
                out.add(u)
            }
        }
        return out.toList()
    }

    private fun guessTitle(html: String, fallback: String): String {
        // The title must have 3 to 120 characters with no '<'; &amp; is decoded and any other
        // entity is removed, so "A &#8211; B" becomes "A  B".
        Regex("<title>([^<]{3,120})</title>", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
            ?.replace("&amp;", "&")
            ?.replace(Regex("&#?\\w+;"), "")
            ?.trim()
            ?.let { if (it.isNotBlank()) return it }
        return fallback
    }

    private fun score(hit: Hit, title: String, artist: String): Int {
        // Matching is by substring over URL, title and artist, so a token can also match inside a
        // longer word or in the host name.
        val hay = "${hit.url} ${hit.title} ${hit.artist}".lowercase()
        var s = 0
        tokens(title).forEach { if (hay.contains(it)) s += 3 }
        tokens(artist).forEach { if (hay.contains(it)) s += 3 }
        if (hit.url.contains(".mp3", true)) s += 2
        // One extra point when the source name contains either of these strings.
        if (hit.source.contains("mp3.tj", true) || hit.source.contains("muzrecord", true)) s++
        return s
    }

    /**
     * Splits on anything that is not a letter or digit and drops tokens under three characters, so
     * "AC/DC" yields no tokens at all.
     */
    private fun tokens(s: String): List<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).map { it.trim() }.filter { it.length >= 3 }

    private fun looksAudio(url: String): Boolean {
        val u = url.lowercase()
        if (!u.startsWith("http")) return false
        if (isJunk(u)) return false
        // Audio extensions and the DLE endpoint always pass; any other URL needs "download" plus a
        // known portal name or download.php.
        return u.contains(".mp3") || u.contains(".m4a") || u.contains(".aac") ||
            if (u.contains("/engine/download.php")) true else u.contains("download") && (
                u.contains("muzrecord") || u.contains("mp3.tj") || u.contains("mp3party") ||
                    u.contains("hitmo") || u.contains("download.php")
                )
    }

    private fun isJunk(url: String): Boolean {
        val u = url.lowercase()
        // Extensions are only checked at the end, so an image with a query string passes, while
        // "logo" anywhere in the URL rejects even an .mp3.
        return u.endsWith(".jpg") || u.endsWith(".png") || u.endsWith(".webp") || u.endsWith(".gif") ||
            u.endsWith(".js") || u.endsWith(".css") ||
            u.contains("logo") || u.contains("flag_") || u.contains("javascript:")
    }

    /**
     * Form encoding turns spaces into '+', which fits both query strings and the POST body.
     */
    private fun enc(q: String): String = URLEncoder.encode(q, StandardCharsets.UTF_8.name())

    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"
    /**
     * Default connect and read timeout in milliseconds, applied to each separately.
     */
    private const val TIMEOUT = 11000

    /** Runs bank portal probes in parallel. */
    private val bankPool: ExecutorService = Executors.newFixedThreadPool(8)

    /**
     * Absolute http(s) .mp3 links with an optional query string.
     */
    private val MP3_ABS = Regex("""https?://[^"'<>\s]+\.mp3(?:\?[^"'<>\s]*)?""", RegexOption.IGNORE_CASE)
    private val HREF = Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 captures the value of common data attributes that may hold a file link.
     */
    private val DATA_FILE = Regex(
        """data-(?:url|src|file|mp3|audio|download|href)\s*=\s*["']([^"']+)["']""",
        RegexOption.IGNORE_CASE
    )
    /**
     * DLE download links, with or without a scheme and host.
     */
    private val DLE_DL = Regex(
        """(?:https?://[^"'<>\s]+)?/engine/download\.php\?[^"'<>\s]+""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Post pages on the two portal hosts; the path is group 1, but callers use the whole match.
     */
    private val POST_HTML = Regex(
        """(?:https?://(?:new\.)?muzrecord\.com|https?://(?:www\.)?mp3\.tj)(/[^"'<>\s]+\.html)""",
        RegexOption.IGNORE_CASE
    )

    private fun abs(base: String, raw: String): String {
        val s = raw.trim().replace("&amp;", "&")
        return when {
            // A protocol-relative "//host/x" gets https:, while "/x" and "x" are both joined to
            // the base without its trailing slash, so relative links resolve against the site root
            // rather than the page's folder.
            s.startsWith("http://") || s.startsWith("https://") -> s
            s.startsWith("//") -> "https:$s"
            s.startsWith("/") -> base.trimEnd('/') + s
            else -> base.trimEnd('/') + "/" + s
        }
    }

    private fun httpGet(urlStr: String, referer: String, timeoutMs: Int = TIMEOUT): String? {
        // Only failures inside the try become null; exceptions from URL parsing or openConnection
        // reach the caller.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection)
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", UA)
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
        conn.setRequestProperty("Accept-Language", "")
        // A slash is appended, so the base must not already end with one.
        conn.setRequestProperty("Referer", "$referer/")
        return try {
            // Non-2xx replies give null; HttpURLConnection does not follow redirects that switch
            // protocol, so those end here too.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun httpPost(urlStr: String, body: String, referer: String): String? {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection)
        conn.connectTimeout = TIMEOUT
        conn.readTimeout = TIMEOUT
        conn.requestMethod = "POST"
        // Needed before the output stream can be used for the request body.
        conn.doOutput = true
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", UA)
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("Referer", "$referer/")
        return try {
            // The body is sent before responseCode, which triggers the exchange.
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
