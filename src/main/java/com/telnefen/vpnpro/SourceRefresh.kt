/*
 * Refreshes a list of proxy gates from remote text feeds at most once per max age, and caches the
 * result in SharedPreferences as a JSON array. fetch first reads the cache through loadCached and
 * returns it when it is fresh and non-empty. Otherwise it downloads every source from GateBank,
 * parses the ip:port lines, merges them with the cached gates and persists the result. The
 * volatile fields mirror the persisted count and time, and lastCount and lastMs fall back to prefs
 * while those fields are still zero, such as after a process restart.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Periodically re-pulls upstream feeds (cached 24h) from the sources listed by
 * [GateBank], merges them with the previously cached gates, and records the
 * newly discovered ones in [lastNewCount] / [lastNewSamples].
 */
object SourceRefresh {
    private const val PREF = "vpn_source_refresh_cache"
    private const val KEY_LAST_MS = "last_fetch_ms"
    private const val KEY_LAST_COUNT = "last_fetch_count"
    private const val KEY_LIVE_JSON = "live_gates_json"
    /**
     * 86,400,000 ms, the default max age used by isStale.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    @Volatile var lastFetchCount: Int = 0
        private set
    @Volatile var lastFetchMs: Long = 0L
        private set
    /** Count of newly-discovered gates from the most recent fetch. */
    @Volatile var lastNewCount: Int = 0
        private set
    /** Up-to-3 sample ip:port entries of the newly-discovered gates (for UI). */
    @Volatile var lastNewSamples: List<String> = emptyList()
        private set

    fun lastCount(ctx: Context): Int {
        if (lastFetchCount > 0) return lastFetchCount
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_LAST_COUNT, 0)
    }

    fun lastMs(ctx: Context): Long {
        if (lastFetchMs > 0L) return lastFetchMs
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LAST_MS, 0L)
    }

    fun isStale(ctx: Context, maxAgeMs: Long = DAY_MS): Boolean {
        val at = lastMs(ctx)
        // Zero means no fetch time was ever stored, so the cache counts as stale.
        if (at <= 0L) return true
        return (System.currentTimeMillis() - at) >= maxAgeMs
    }

    /** Returns previously fetched gates from prefs (stale-on-disk). */
    fun loadCached(ctx: Context): List<Gate> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_LIVE_JSON, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<Gate>(arr.length())
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val ipp = row.optString("ip_port").trim()
                // Rows with no colon are skipped, so a malformed entry never becomes a Gate.
                if (ipp.isEmpty() || !ipp.contains(":")) continue
                out += Gate(
                    ipPort = ipp,
                    protocol = row.optString("protocol", "http").ifBlank { "http" },
                    country = row.optString("country"),
                    source = row.optString("source", "daily")
                )
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Force or periodic fetch from upstream raw feeds. Fast on cache hit.
     * Registers newly-discovered gates to [lastNewCount] / [lastNewSamples].
     */
    fun fetch(
        ctx: Context,
        limitPerSource: Int = 80,
        force: Boolean = false
    ): List<Gate> {
        val prev = loadCached(ctx)
        val prevIps = HashSet<String>().apply { prev.forEach { add(it.ipPort) } }

        // A cache hit needs no force flag, an age within the limit and a non-empty cache, so an
        // empty cache always goes to the network.
        if (!force && !isStale(ctx) && prev.isNotEmpty()) {
            lastFetchCount = prev.size
            lastFetchMs = lastMs(ctx)
            lastNewCount = 0
            lastNewSamples = emptyList()
            return prev
        }

        val found = ArrayList<Gate>()
        for (src in GateBank.loadSources(ctx)) {
            try {
                val conn = URL(src.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 12000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/122.0.0.0 Mobile Safari/537.36")
                val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
                // Any protocol starting with "socks", such as "socks4", is mapped to "socks5", and
                // everything else becomes "http".
                val proto = if (src.protocol.startsWith("socks")) "socks5" else "http"
                val parsed = GateBank.parseIpPortLines(body, proto, src.id)
                // Caps each source, so with the default 80 and five sources at most 400 gates are
                // collected before deduplication.
                found += parsed.take(limitPerSource)
                conn.disconnect()
            } catch (_: Exception) {
                // unreachable or unreadable source — skip silently
            }
        }

        val fresh = found.distinctBy { it.ipPort }
        // With an empty cache nothing counts as new, so on a first fetch lastNewCount stays 0
        // instead of equalling every fetched gate.
        val newcomers = if (prev.isEmpty()) emptyList() else fresh.filter { it.ipPort !in prevIps }
        lastNewCount = newcomers.size
        lastNewSamples = newcomers.take(3).map { it.ipPort }

        // Fresh gates come first, so distinctBy keeps the newly fetched protocol and source for an
        // address that is also cached.
        val merged = (fresh + prev).distinctBy { it.ipPort }
        // Reached only when the feeds and the cache are both empty, and lastFetchMs is left
        // unchanged so isStale keeps returning true.
        if (merged.isEmpty()) {
            lastFetchCount = prev.size
            return prev
        }
        lastFetchCount = merged.size
        lastFetchMs = System.currentTimeMillis()
        // persist reads lastFetchCount and lastFetchMs, so both must be set before this call.
        persist(ctx, merged)
        return merged
    }

    private fun persist(ctx: Context, gates: List<Gate>) {
        val arr = JSONArray()
        // Only the first 500 gates are stored, so cached entries at the tail are dropped first.
        // The saved count can still exceed this: 620 merged gates store 500 rows but a count of
        // 620.
        gates.take(500).forEach { g ->
            arr.put(
                JSONObject()
                    .put("ip_port", g.ipPort)
                    .put("protocol", g.protocol)
                    .put("source", g.source)
                    .put("country", g.country)
            )
        }
        // apply writes asynchronously, so a read right after persist may still see the old values
        // on disk.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_COUNT, lastFetchCount)
            .putLong(KEY_LAST_MS, lastFetchMs)
            .putString(KEY_LIVE_JSON, arr.toString())
            .apply()
    }
}
