/*
 * Finds candidate download portals by searching the DuckDuckGo HTML endpoint with per-locale
 * queries, probing each returned host, and saving hosts that yield direct file links into
 * DiscoveredSourceStore. handle reads a tokenized command whose second token picks the action, and
 * it runs the find, sat and podcast hunts on background threads that report through the out
 * callback. hunt spreads locale packs over a four-thread pool to huntPack, which chains ddgHosts,
 * detectKind and DirectMp3Portals.huntDirect, while huntKind saves search hosts without probing
 * them. hotRegion is shared state: rotate advances it, and hunt and huntKind read it.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * BOX — hunter for DLE portals.
 * Trick: not one English "download", but the same download-word in every locale
 * (Farsi "دانلود", Russian "скачать", Tajik "боргирӣ", …).
 * DLE sites title posts in the native language, so search and hunt both use that word.
 */
object BoxEngine {

    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    /**
     * addUrl drops hosts by suffix match, so subdomains such as m.youtube.com are dropped along
     * with the bare domain.
     */
    private val SKIP = setOf(
        "duckduckgo.com", "google.com", "googleusercontent.com", "youtube.com",
        "youtu.be", "facebook.com", "instagram.com", "twitter.com", "x.com",
        "wikipedia.org", "apple.com", "spotify.com", "amazon.com", "microsoft.com",
        "cloudflare.com", "w3.org",
    )

    /**
     * UDDG captures the percent-encoded target of DuckDuckGo redirect links, up to the next
     * ampersand, quote or angle bracket; HREF catches plain absolute URLs only up to the end of
     * the host name.
     */
    private val UDDG = Regex("uddg=([^&\"'<>]+)")
    private val HREF = Regex("""https?://[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}""")

    /**
     * It is volatile because rotate writes it on the caller's thread while hunt threads read it.
     */
    @Volatile
    var hotRegion: String = "fa"
        private set

    fun rotate(): String {
        val ids = DownloadWordBank.PACKS.map { it.id }
        // A hotRegion missing from the packs gives indexOf -1, so the next index is 0. With 10
        // packs and hotRegion at index 9, the next index is 10 % 10 = 0, which wraps to the first
        // pack.
        val i = (ids.indexOf(hotRegion) + 1).let { if (it <= 0) 0 else it % ids.size }
        hotRegion = ids[i]
        return hotRegion
    }

    fun help(): String = buildString {
        appendLine("BOX — curtain (SVIP2+)")
        appendLine("The trick is not English \"download\". Type that word in the country's language:")
        appendLine("  فارسی دانلود · Русский скачать · Тоҷикӣ боргирӣ · Türkçe indir")
        appendLine("  العربية تحميل · Español descargar · Português baixar · Français télécharger")
        appendLine("DLE sites title posts that way, so search AND hunt both use that word.")
        appendLine("A source is added only if a direct file link is seen (.mp3 or /engine/download.php).")
        appendLine("Ghost HTML with no file is dropped.")
        appendLine()
        appendLine("box                  this text")
        appendLine("box find             hunt a slice of languages (hot region first)")
        appendLine("box find all         wider hunt")
        appendLine("box find fa|ru|tr…   one language")
        appendLine("box list             saved sources + counts")
        appendLine("box remove <id|host> drop one")
        appendLine("box rotate           next language pack (also: rotate box)")
        appendLine("box sat              hunt Hotbird / Persian IPTV maps (names only)")
        append("box podcast          hunt podcast feeds via the same download-word")
    }

    fun handle(ctx: Context, parts: List<String>, out: (String) -> Unit) {
        // The tier check runs before every subcommand, help included.
        if (!MemberTierGate.canUseBox(ctx)) {
            out("ERR")
            return
        }
        // parts[0] is the command word itself, so a missing subcommand falls through to the help
        // text.
        when (parts.getOrNull(1)?.lowercase() ?: "") {
            "", "?", "help" -> help().lineSequence().forEach(out)
            "list" -> {
                val box = DiscoveredSourceStore.all(ctx)
                val baked = Mp3PortalBank.all(ctx)
                out("bank=${baked.size}  box=${box.size}  hot=$hotRegion")
                if (box.isEmpty()) {
                    out("box empty")
                    return
                }
                // The header count covers every row, but at most 12 rows are printed per region.
                box.groupBy { it.region }.forEach { (reg, rows) ->
                    out("$reg · ${rows.size}")
                    rows.take(12).forEach { out("  ${it.id}  ${it.name}  ${it.url}") }
                }
            }
            "remove" -> {
                // The remaining tokens are joined, so an id or host typed with spaces still
                // reaches remove intact.
                val q = parts.drop(2).joinToString(" ").trim()
                if (q.isBlank()) {
                    out("ERR")
                    return
                }
                val n = DiscoveredSourceStore.remove(ctx, q)
                out("removed=$n")
            }
            "rotate" -> out("hot=${rotate()}")
            "find", "hunt", "scan" -> {
                val lang = parts.getOrNull(2)?.lowercase() ?: ""
                // "all" and "world" both pass a null language with wide set, so hunt takes a
                // 16-pack slice. A blank language takes 8 packs, and an unknown code yields no
                // packs and only the summary line.
                val wide = lang == "all" || lang == "world"
                // Results arrive on this worker thread, so out is called off the caller's thread.
                thread(name = "box-find") {
                    val langArg = when {
                        lang.isBlank() -> null
                        wide -> null
                        else -> lang
                    }
                    hunt(ctx, langArg, wide).forEach(out)
                }
            }
            "sat" -> thread(name = "box-sat") {
                huntKind(ctx, "sat", listOf("hotbird m3u", "persian iptv m3u", "hotbird iptv"))
                    .forEach(out)
            }
            "podcast" -> thread(name = "box-pod") {
                // Each query is the first download-word of one of the first eight packs, followed
                // by " podcast".
                val q = DownloadWordBank.PACKS.take(8).map { pack ->
                    pack.words.first() + " podcast"
                }
                huntKind(ctx, "podcast", q).forEach(out)
            }
            else -> out("ERR")
        }
    }

    fun hunt(ctx: Context, lang: String?, wide: Boolean): List<String> {
        val packs = when {
            lang.isNullOrBlank() -> {
                val all = DownloadWordBank.PACKS
                // If hotRegion is missing, the rotation starts at index 0. For example, with packs
                // [fa, ru, tr, ar] and hotRegion tr, idx is 2, rotated is [tr, ar, fa, ru], and
                // take(8) keeps all four.
                val idx = all.indexOfFirst { it.id == hotRegion }.coerceAtLeast(0)
                val rotated = all.drop(idx) + all.take(idx)
                rotated.take(if (wide) 16 else 8)
            }
            else -> listOfNotNull(DownloadWordBank.pack(lang))
        }
        val lines = ArrayList<String>()
        var found = 0
        var added = 0
        val names = ArrayList<String>()
        val pool = Executors.newFixedThreadPool(4)
        // submit every pack first so they run in parallel, then collect
        val jobs = packs.map { pack ->
            pool.submit(Callable {
                pack.id to huntPack(pack)
            })
        }
        for (fut in jobs) {
            val (id, srcs) = try {
                // Each wait allows 18 s from the moment get is called, so the waits run one after
                // another. A pack that times out or throws is skipped with no output line, and its
                // task is left running in the pool.
                fut.get(18, TimeUnit.SECONDS)
            } catch (_: Exception) {
                continue
            }
            found += srcs.size
            // found counts every returned source, while added counts only what addAll reports as
            // stored.
            val n = DiscoveredSourceStore.addAll(ctx, srcs)
            added += n
            if (srcs.isNotEmpty()) {
                val label = srcs.joinToString(", ") { it.name }
                names += srcs.map { it.name }
                lines += "$id · found=${srcs.size} added=$n · $label"
            } else {
                lines += "$id · found=0"
            }
        }
        pool.shutdown()
        // The summary goes in at index 0 after the loop, so it carries the final totals.
        lines.add(0, "box hunt done · found=$found added=$added hot=$hotRegion")
        if (names.isNotEmpty()) lines += "names: " + names.take(24).joinToString(" · ")
        return lines
    }

    private fun huntPack(pack: DownloadWordBank.LocalePack): List<BoxSource> {
        val q = DownloadWordBank.huntQuery(pack.id)
        val hosts = ddgHosts(q).take(8)
        val out = ArrayList<BoxSource>()
        for (host in hosts) {
            val home = "https://$host"
            // The homepage is fetched for classification before probing, so every candidate host
            // costs at least one request even if it is later dropped.
            val kind = detectKind(home)
            // probe with first word in native script, then full query
            val probeQ = pack.words.first()
            // The bare native word is tried first, and the full huntQuery is used only when the
            // first probe returns nothing.
            var hits = DirectMp3Portals.huntDirect(home, probeQ, host)
            if (hits.isEmpty()) hits = DirectMp3Portals.huntDirect(home, q, host)
            val direct = hits.filter { DirectMp3Portals.isDirectFile(it.url) }
            if (direct.isEmpty()) continue
            // The id comes from the first host label with "www" removed. For example, host abc.ir
            // gives "abc" and the id box_fa_abc, and a label that becomes empty falls back to the
            // first 12 characters of the host.
            val id = host.substringBefore(".").replace("www", "").ifBlank { host.take(12) }
            out += BoxSource(
                id = "box_${pack.id}_$id",
                name = host,
                url = home,
                region = pack.id,
                kind = kind,
                type = "portal",
            )
        }
        return out.distinctBy { it.url.lowercase() }
    }

    private fun huntKind(ctx: Context, type: String, queries: List<String>): List<String> {
        val found = ArrayList<BoxSource>()
        // At most 6 queries times 6 hosts gives 36 candidates, all saved unprobed with kind "q"
        // and the hotRegion current at that moment.
        for (q in queries.take(6)) {
            for (host in ddgHosts(q).take(6)) {
                val home = "https://$host"
                found += BoxSource(
                    id = "box_${type}_${host.hashCode().toUInt()}",
                    name = host,
                    url = home,
                    region = hotRegion,
                    kind = "q",
                    type = type,
                )
            }
        }
        val distinct = found.distinctBy { it.url.lowercase() }
        val n = DiscoveredSourceStore.addAll(ctx, distinct)
        // found is counted before de-duplication, so it can exceed the number of sources passed to
        // addUrl.
        return listOf("$type · found=${found.size} added=$n")
    }

    private fun detectKind(home: String): String {
        // A failed fetch classifies the host as "q". DLE markers are checked before the "s"
        // search-parameter markers, so a page with both is classified as "dle".
        val html = httpGet(home) ?: return "q"
        val h = html.lowercase()
        return when {
            "engine/download.php" in h || "do=search" in h || "subaction=search" in h -> "dle"
            "/?s=" in h || "name=\"s\"" in h -> "s"
            else -> "q"
        }
    }

    private fun ddgHosts(query: String): List<String> {
        val enc = URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        val html = httpGet("https://html.duckduckgo.com/html/?q=$enc") ?: return emptyList()
        // The insertion-ordered set keeps the first-seen order and drops repeats. uddg targets go
        // in before raw hrefs, so callers' take(n) favours redirect targets.
        val hosts = linkedSetOf<String>()
        UDDG.findAll(html).forEach { addUrl(hosts, it.groupValues[1]) }
        HREF.findAll(html).forEach { addUrl(hosts, it.value) }
        return hosts.toList()
    }

    private fun addUrl(hosts: LinkedHashSet<String>, raw: String) {
        val u = try {
            // A malformed escape sequence makes decoding throw, and the raw text is kept instead.
            URLDecoder.decode(raw, StandardCharsets.UTF_8.name())
        } catch (_: Exception) { raw }
        val host = try {
            URL(u).host.lowercase().removePrefix("www.")
        } catch (_: Exception) { return }
        if (host.isBlank()) return
        if (SKIP.any { host.endsWith(it) }) return
        hosts.add(host)
    }

    private fun httpGet(urlStr: String): String? {
        val conn = try {
            (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*")
            }
        } catch (_: Exception) {
            return null
        }
        return try {
            // A non-2xx status yields null. Otherwise the whole body is read as UTF-8, which is
            // Kotlin's bufferedReader default.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            // This runs for every outcome once the connection object exists, including when
            // reading fails.
            conn.disconnect()
        }
    }

    data class HuntLine(val text: String)
}
