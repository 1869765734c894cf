/*
 * Builds lists of proxy gates from three places: a fixed table of server entries grouped by mode,
 * a JSON snapshot bundled in the app's assets, and text fetched from the source URLs listed in
 * another asset. Curated entries become Gate objects once entries without a host:port are dropped.
 * They are then ordered per mode with fallback groups and de-duplicated by address. The asset
 * loaders return an empty list when the file cannot be read or lacks its array, and skip bad
 * entries one by one.
 */
package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONObject

/**
 * Loads curated and snapshot gate lists and the source lists used for live scraping.
 */
object GateBank {

    const val MODE_FREE = "free"
    const val MODE_GAMING = "gaming"
    const val MODE_DOWNLOAD = "download"
    const val MODE_EMERGENCY = "emergency"

    val CURATED_SERVERS = listOf(
        // Auto Best
        ServerItem("auto_best", "Auto (Best Route for Your ISP)", "ALL", "⚡", MODE_FREE, false, "auto", "auto", 35, "Auto-detect lowest latency & cleanest route"),
        
        // Gaming VIP
        ServerItem("game_tr", "Turkey Istanbul 1 (Gaming Direct)", "TR", "🇹🇷", MODE_GAMING, true, "203.0.113.10:6002", "http", 38, "Gaming VIP · Ping < 45ms · Low Jitter · Warzone/PUBG"),
        ServerItem("game_uae", "UAE Dubai (Gulf Low Latency)", "AE", "🇦🇪", MODE_GAMING, true, "203.0.113.11:8080", "http", 42, "Gaming VIP · Direct Middle East Route"),
        ServerItem("game_de", "Germany Frankfurt (Pro Esports)", "DE", "🇩🇪", MODE_GAMING, true, "203.0.113.12:5555", "http", 52, "Gaming VIP · Zero Packet Loss Backbone"),
        ServerItem("game_fi", "Finland Helsinki (Nordic Clean)", "FI", "🇫🇮", MODE_GAMING, true, "203.0.113.13:8080", "http", 58, "Gaming VIP · Stable Jitter Route"),
        
        // Download VIP
        ServerItem("dl_de", "Germany Hetzner 10G Backbone", "DE", "🇩🇪", MODE_DOWNLOAD, true, "203.0.113.12:5555", "http", 55, "Download VIP · Max Bandwidth · 4K/8K Streaming"),
        ServerItem("dl_nl", "Netherlands 10G Uncapped", "NL", "🇳🇱", MODE_DOWNLOAD, true, "203.0.113.14:2080", "http", 59, "Download VIP · Multi-thread Bulk Download"),
        ServerItem("dl_us", "United States 10G Gigapipe", "US", "🇺🇸", MODE_DOWNLOAD, true, "203.0.113.15:56046", "http", 110, "Download VIP · US CDN Unblocked"),
        ServerItem("dl_sg", "Singapore 10G Asia Cloud", "SG", "🇸🇬", MODE_DOWNLOAD, true, "203.0.113.16:3128", "http", 88, "Download VIP · Fast Asian Mirror"),
        
        // Emergency Global Shield
        ServerItem("emg_edge1", "Global Shield · Edge Gateway 1", "TR", "🛡️", MODE_EMERGENCY, true, "203.0.113.10:6002", "http", 48, "Emergency Shield · Domain Fronting & Anti-Blackout"),
        ServerItem("emg_edge2", "Global Shield · Cloud Gateway 2", "AE", "🛡️", MODE_EMERGENCY, true, "203.0.113.11:8080", "http", 54, "Emergency Shield · Heavy Filter Bypass"),
        ServerItem("emg_mesh", "Global Shield · Direct Tunnel Mesh", "DE", "🛡️", MODE_EMERGENCY, true, "203.0.113.12:5555", "http", 62, "Emergency Shield · Resilient Failover"),
        
        // Free Public
        ServerItem("free_de", "Germany Public Gate", "DE", "🇩🇪", MODE_FREE, false, "203.0.113.12:5555", "http", 65, "Free Public Gate · Unlimited Basic Browsing"),
        ServerItem("free_nl", "Netherlands Public Gate", "NL", "🇳🇱", MODE_FREE, false, "203.0.113.14:2080", "http", 68, "Free Public Gate · General Web Surfing"),
        ServerItem("free_us", "United States Public Gate", "US", "🇺🇸", MODE_FREE, false, "203.0.113.15:56046", "http", 120, "Free Public Gate · Unlimited US Region"),
        ServerItem("free_sg", "Singapore Public Gate", "SG", "🇸🇬", MODE_FREE, false, "203.0.113.16:3128", "http", 95, "Free Public Gate · Asia Route")
    )

    /**
     * Keeps only entries whose address contains a colon. The entry id becomes the gate's source as
     * "curated_<id>", so curated gates can be told apart from snapshot or scraped ones.
     */
    private fun toGates(items: List<ServerItem>): List<Gate> =
        items.filter { it.ipPort != "auto" && it.ipPort.contains(":") }.map {
            Gate(it.ipPort, it.protocol, it.country, "curated_${it.id}", it.isVip, it.mode, it.pingEstimated)
        }

    fun getCuratedGatesForMode(mode: String): List<Gate> {
        val primary = toGates(CURATED_SERVERS.filter { it.mode == mode })
        val vip = toGates(CURATED_SERVERS.filter { it.mode == MODE_GAMING })
        val free = toGates(CURATED_SERVERS.filter { it.mode == MODE_FREE })

        // Gaming returns only its own group. Free puts its own group before gaming, and primary is
        // not added again because it equals free. Download and emergency fall back to gaming, then
        // free. An unmatched mode yields primary, normally empty, followed by free.
        val ordered = when (mode) {
            MODE_GAMING -> primary
            MODE_FREE -> free + vip
            MODE_DOWNLOAD -> primary + vip + free
            MODE_EMERGENCY -> primary + vip + free
            else -> primary + free
        }
        return ordered.distinctBy { it.ipPort }
    }

    /**
     * Curated gates of all modes (gaming, free, download, emergency), de-duplicated
     * by address, limited to [limit] entries (at least one).
     */
    fun curatedForProbe(limit: Int = 12): List<Gate> {
        // Gaming gives .10, .11, .12 and .13. Free adds .14, .15 and .16. Download and emergency
        // add nothing new, so seven addresses result and the default limit of 12 keeps all of
        // them.
        val merged = (
            getCuratedGatesForMode(MODE_GAMING) +
                getCuratedGatesForMode(MODE_FREE) +
                getCuratedGatesForMode(MODE_DOWNLOAD) +
                getCuratedGatesForMode(MODE_EMERGENCY)
            ).distinctBy { it.ipPort }
        // A zero or negative limit still returns one gate.
        return merged.take(limit.coerceAtLeast(1))
    }

    fun loadSnapshot(ctx: Context): List<Gate> {
        // A missing asset or a missing "items" array gives an empty list.
        val raw = readAsset(ctx, "vpn_bank/snapshot.json") ?: return emptyList()
        val arr = JSONObject(raw).optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Gate>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ipp = o.optString("ip_port").trim()
            // Only a non-empty value containing a colon is required. Host and port are not checked
            // further.
            if (ipp.isEmpty() || !ipp.contains(":")) continue
            // The protocol is lowercased and a blank value becomes "http". Absent country or
            // source fields come back as empty strings from optString. Snapshot gates are always
            // non-VIP and tagged as free mode.
            out.add(
                Gate(ipp, o.optString("protocol", "http").lowercase().ifBlank { "http" },
                    o.optString("country"), o.optString("source"), false, MODE_FREE)
            )
        }
        return out
    }

    fun loadSources(ctx: Context): List<BankSource> {
        val raw = readAsset(ctx, "vpn_bank/sources.json") ?: return emptyList()
        val arr = JSONObject(raw).optJSONArray("sources") ?: return emptyList()
        val out = ArrayList<BankSource>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url").trim()
            // The prefix check accepts both http and https URLs and drops everything else.
            if (!url.startsWith("http")) continue
            out.add(
                BankSource(
                    id = o.optString("id"),
                    url = url,
                    kind = o.optString("kind", "proxy_text"),
                    protocol = o.optString("protocol", "http").ifBlank { "http" },
                ),
            )
        }
        return out
    }

    fun parseIpPortLines(text: String, protocol: String, source: String): List<Gate> {
        val re = Regex("""(?:https?://|socks5?://)?(\d{1,3}(?:\.\d{1,3}){3}):(\d{2,5})\b""", RegexOption.IGNORE_CASE)
        val seen = HashSet<String>()
        val out = ArrayList<Gate>()
        re.findAll(text).forEach { m ->
            val ipp = "${m.groupValues[1]}:${m.groupValues[2]}"
            // seen.add returns false for repeats, so each address is kept once, in order of first
            // appearance.
            if (seen.add(ipp)) {
                out.add(Gate(ipp, protocol, source = source))
            }
        }
        return out
    }

    private fun readAsset(ctx: Context, name: String): String? =
        try {
            // use closes the reader. Any exception, including a missing asset, yields null, which
            // the loaders turn into an empty list.
            ctx.assets.open(name).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
}
