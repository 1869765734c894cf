/*
 * Fetches radio stations from a list of public directory mirrors over HTTP and converts their JSON
 * arrays into RadioStation objects. Both public calls try the mirrors in order and stop at the
 * first response that parses to a non-empty list, so a failing or empty mirror hands over to the
 * next one. httpGet returns body text or null, and parseStations filters, deduplicates and
 * reshapes the entries. All calls do blocking network I/O, so callers must run them off the
 * Android main thread.
 */
package com.telnefen.vpnpro

import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object RadioBrowserClient {

    private const val UA = "PersianVpn/3.1.27"
    private const val TIMEOUT = 10_000

    private val HOSTS = listOf(
        "https://de1.api.radio-browser.info",
        "https://de2.api.radio-browser.info",
        "https://fi1.api.radio-browser.info",
        "https://all.api.radio-browser.info",
    )

    fun search(query: String, limit: Int = 80): List<RadioStation> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return empty without touching the
        // network.
        if (q.length < 2) return emptyList()
        val e = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        val paths = listOf(
            "/json/stations/search?name=$e&limit=$limit&hidebroken=true&order=clickcount&reverse=true",
            "/json/stations/byname/$e?limit=$limit&hidebroken=true&order=clickcount&reverse=true",
        )
        // The outer loop is the host and the inner loop is the path, so each mirror gets the name
        // search first and then the byname route. A query with no matches runs all eight requests
        // before it returns empty.
        for (h in HOSTS) {
            for (p in paths) {
                val body = httpGet("$h$p") ?: continue
                val list = parseStations(body)
                if (list.isNotEmpty()) return list
            }
        }
        return emptyList()
    }

    fun topVoted(limit: Int = 40): List<RadioStation> {
        for (h in HOSTS) {
            val body = httpGet("$h/json/stations/topclick/$limit") ?: continue
            val list = parseStations(body)
            if (list.isNotEmpty()) return list
        }
        return emptyList()
    }

    private fun parseStations(body: String): List<RadioStation> {
        val trim = body.trimStart()
        if (!trim.startsWith("[")) return emptyList()
        val arr = runCatching { JSONArray(trim) }.getOrNull() ?: return emptyList()
        val out = ArrayList<RadioStation>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Identity comes from stationuuid, then from changeuuid, then from the stream URL.
            val uuid = o.optString("stationuuid", "")
                .ifBlank { o.optString("changeuuid", "") }
            val url = o.optString("url_resolved", "").ifBlank { o.optString("url", "") }
            val name = o.optString("name", "").trim()
            // Entries without a name or without an http(s) stream URL are dropped, and the
            // startsWith check accepts both http and https.
            if (url.isBlank() || name.isBlank() || !url.startsWith("http", ignoreCase = true)) continue
            // Example: a key whose hashCode is -1 becomes 4294967295 as UInt, giving the id
            // rb_ffffffff. Distinct keys can share an id, and the later one is then skipped below.
            val id = "rb_" + (uuid.ifBlank { url }).hashCode().toUInt().toString(16)
            if (!seen.add(id)) continue
            val country = o.optString("countrycode", o.optString("country", ""))
            val tags = o.optString("tags", "")
            val codec = o.optString("codec", "")
            val sub = buildString {
                append(name)
                if (country.isNotBlank()) append(" · ").append(country)
                if (codec.isNotBlank()) append(" · ").append(codec)
            }
            // Example: "jazz, ,smooth" gives [jazz, smooth], and at most eight tags are kept.
            val tagList = tags.split(',').map { it.trim() }.filter { it.isNotBlank() }.take(8)
            out.add(
                RadioStation(
                    id = id,
                    nameFa = name,
                    nameEn = sub,
                    streamUrl = url,
                    emoji = "📻",
                    tags = tagList,
                ),
            )
        }
        return out
    }

    private fun httpGet(urlStr: String): String? {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT
            readTimeout = TIMEOUT
            requestMethod = "GET"
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // The finally block still disconnects on this early return and on the exception path.
            if (conn.responseCode !in 200..299) return null
            val text = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            // An HTML error page instead of JSON counts as a failure
            if (text.trimStart().startsWith("<")) return null
            text
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
