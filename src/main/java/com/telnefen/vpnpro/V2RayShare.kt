/*
 * Turns pasted proxy text into V2RaySaved records and, for vmess, vless, trojan and ss links, into
 * xray JSON configs. parse sorts input by scheme prefix, and subscriptionLinks splits a fetched
 * subscription body into candidate links. xrayJson hands the link to one per-protocol outbound
 * builder and wraps the result in a config. The builders share URI parsing, percent-decoding,
 * query lookup and a hand-written base64 decoder. The object keeps no mutable state, so every
 * function depends only on its argument.
 */
package com.telnefen.vpnpro

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * V2Ray share-link parsing and xray config generation.
 *
 * vmess/vless/trojan/ss links are stored as not dialable; [xrayJson] turns them into an xray
 * config with a local SOCKS inbound on [LOCAL_SOCKS_PORT]. `socks://` and `socks5://` links,
 * short `http(s)://host:port` URLs and bare `host:port` lines are stored as dialable endpoints.
 */
object V2RayShare {

    /** Port of the local SOCKS inbound in generated xray configs. */
    const val LOCAL_SOCKS_PORT = 10809

    /**
     * Prefixes are matched on the lowercased copy, but the original text is what gets stored.
     * Blank input and any text matching no branch return null.
     */
    fun parse(raw: String): V2RaySaved? {
        val url = raw.trim()
        if (url.isEmpty()) return null
        val lower = url.lowercase()

        if (lower.startsWith("socks5://") || lower.startsWith("socks://")) {
            return endpointFromUrl(url, "socks5", dialable = true)
        }

        if (lower.startsWith("vmess://")) {
            // A vmess link whose payload fails to decode is still kept, with an empty host and
            // port 0, rather than rejected.
            val parsed = vmessFields(url)
                ?: return V2RaySaved(url, "vmess", "", 0, false, "vmess")
            return V2RaySaved(url, "vmess", parsed.host, parsed.port, false, "vmess")
        }
        if (lower.startsWith("vless://") || lower.startsWith("trojan://") || lower.startsWith("ss://")) {
            val proto = lower.substringBefore("://")
            // java.net.URI reports -1 when no port is written, so a link without a port is saved
            // with port -1. A parse failure gives "" and 0.
            val (host, port) = userHost(url)
            return V2RaySaved(url, proto, host, port, false, proto)
        }

        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // A short URL with an explicit port is treated as an HTTP proxy endpoint.
            val uri = try { URI(url) } catch (_: Exception) { null }
            val explicitPort = uri?.port ?: -1
            if (uri != null && explicitPort > 0 && url.length <= 160) {
                return endpointFromUrl(url, "http", dialable = true)
            }
            // Otherwise keep the full URL as a subscription to fetch.
            return V2RaySaved(url, "subscription", "", 0, false, "subscription")
        }

        // Raw JSON config (xray/v2ray config pasted wholesale).
        if (url.startsWith("{")) {
            // Only the leading brace is checked; the text is not parsed as JSON here.
            return V2RaySaved(url, "json", "", 0, false, "json")
        }

        // Bare host:port (proxy-paste style line).
        val bare = Regex("^([A-Za-z0-9.\\-]+):(\\d{2,5})$").matchEntire(url) ?: return null
        val port = bare.groupValues[2].toIntOrNull() ?: return null
        // The regex allows up to five digits, so a line such as "host:99999" matches but is
        // rejected by this range check.
        if (port !in 1..65535) return null
        // IPv6 literals contain extra colons and never match the regex, so only names and IPv4
        // addresses reach this line.
        return V2RaySaved(url, "socks5", bare.groupValues[1], port, true, "socks5")
    }

    /**
     * Expand a subscription body into individual share-links. The body may be either a plain
     * list of links or a single base64 blob of that list; handle both. Returns an empty list
     * if the body is neither.
     */
    fun subscriptionLinks(body: String): List<String> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()
        // A body with "://" anywhere is taken as plain text. Otherwise the whole body must decode
        // as base64, or the result is empty.
        val text = if (trimmed.contains("://")) trimmed else (decodeB64(trimmed) ?: return emptyList())
        // CRLF line endings leave empty pieces, which the filter drops. Lines without "://", such
        // as bare host:port, are dropped too.
        return text.split("\n", "\r").map { it.trim() }.filter { it.contains("://") }
    }

    /** Build a full xray JSON config with a local SOCKS inbound for a share-link, or null. */
    fun xrayJson(raw: String): String? {
        val url = raw.trim()
        val lower = url.lowercase()
        // Both an unsupported scheme and a builder that returns null make the whole call return
        // null.
        val outbound = when {
            lower.startsWith("vmess://") -> vmessOutbound(url)
            lower.startsWith("vless://") -> vlessOrTrojanOutbound(url, "vless")
            lower.startsWith("trojan://") -> vlessOrTrojanOutbound(url, "trojan")
            lower.startsWith("ss://") -> ssOutbound(url)
            else -> null
        } ?: return null
        val cfg = JSONObject()
        cfg.put("log", JSONObject().put("loglevel", "warning"))
        cfg.put("inbounds", JSONArray().put(localSocks()))
        cfg.put("outbounds", JSONArray().put(outbound))
        return cfg.toString()
    }

    /**
     * The inbound listens on loopback only, with no authentication and UDP enabled.
     */
    private fun localSocks(): JSONObject = JSONObject()
        .put("listen", "127.0.0.1")
        .put("port", LOCAL_SOCKS_PORT)
        .put("protocol", "socks")
        .put("settings", JSONObject().put("udp", true).put("auth", "noauth"))

    /**
     * The full decoded JSON is kept so that vmessOutbound can read optional fields (host, sni,
     * path) that have no property of their own.
     */
    private data class Vmess(val host: String, val port: Int, val id: String, val net: String, val tls: String, val json: JSONObject)

    private fun vmessFields(url: String): Vmess? {
        val body = url.substringAfter("://")
        val json = decodeB64(body) ?: return null
        val o = try { JSONObject(json) } catch (_: Exception) { return null }
        val host = o.optString("add", "")
        // The port may be a JSON string or a number. A value that fails both reads becomes 0,
        // which the range check below rejects.
        val port = o.optString("port", "0").toIntOrNull() ?: o.optInt("port", 0)
        val id = o.optString("id", "")
        if (host.isBlank() || port !in 1..65535 || id.isBlank()) return null
        // A blank net defaults to "tcp". tls is kept as written, and empty means no TLS.
        return Vmess(host, port, id, o.optString("net", "tcp").ifBlank { "tcp" }, o.optString("tls", ""), o)
    }

    private fun vmessOutbound(url: String): JSONObject? {
        val f = vmessFields(url) ?: return null
        val o = f.json
        val wsHost = o.optString("host", "")
        val stream = JSONObject().put("network", f.net).put("security", f.tls.ifBlank { "none" })
        if (f.tls == "tls") {
            // serverName is chosen in order: sni, then the ws Host value, then the server address.
            // For example, with no sni and host "cdn.x", it is "cdn.x".
            stream.put("tlsSettings", JSONObject().put("serverName", o.optString("sni", "").ifBlank { wsHost.ifBlank { f.host } }))
        }
        if (f.net == "ws") {
            stream.put("wsSettings", JSONObject().put("path", o.optString("path", "").ifBlank { "/" })
                .also { if (wsHost.isNotBlank()) it.put("headers", JSONObject().put("Host", wsHost)) })
        }
        // alterId is fixed at 0 and user security at "auto", whatever the link's JSON contains.
        return JSONObject()
            .put("protocol", "vmess")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", f.host).put("port", f.port)
                            .put("users", JSONArray().put(JSONObject().put("id", f.id).put("alterId", 0).put("security", "auto")))
                    )
                )
            )
            .put("streamSettings", stream)
    }

    private fun vlessOrTrojanOutbound(url: String, protocol: String): JSONObject? {
        // The display-name fragment is cut before parsing, so a name with characters URI rejects,
        // such as spaces, does not fail the whole link.
        val u = try { URI(url.substringBefore("#")) } catch (_: Exception) { return null }
        val host = u.host ?: return null
        val port = u.port
        if (port !in 1..65535) return null
        // The user info is the UUID for vless and the password for trojan. Without it the link is
        // rejected.
        val secret = u.rawUserInfo?.let { pctDecode(it) } ?: return null
        val query = u.rawQuery ?: ""
        // The helper returns the decoded value, or "" when the key is absent.
        fun q(key: String) = pctDecode(queryParam(query, key))
        val security = q("security").ifBlank { "none" }
        val network = q("type").ifBlank { "tcp" }
        // flow is only written into vless users, and only when non-blank; trojan ignores it.
        val flow = q("flow")
        val settings = if (protocol == "vless") {
            JSONObject().put(
                "vnext",
                JSONArray().put(
                    JSONObject().put("address", host).put("port", port)
                        .put("users", JSONArray().put(JSONObject().put("id", secret).put("encryption", "none")
                            .also { if (flow.isNotBlank()) it.put("flow", flow) }))
                )
            )
        } else {
            JSONObject().put(
                "servers",
                JSONArray().put(JSONObject().put("address", host).put("port", port).put("password", secret))
            )
        }
        val stream = JSONObject().put("network", network).put("security", security)
        val sni = q("sni").ifBlank { q("peer") }
        val fp = q("fp")
        if (security == "reality") {
            val pbk = q("pbk")
            if (pbk.isBlank()) return null // no REALITY public key → cannot handshake
            // For REALITY, the fingerprint defaults to "chrome". shortId and spiderX may be empty
            // strings.
            stream.put("realitySettings", JSONObject().put("serverName", sni).put("fingerprint", fp.ifBlank { "chrome" })
                .put("publicKey", pbk).put("shortId", q("sid")).put("spiderX", q("spx")))
        } else if (security == "tls") {
            // serverName falls back from sni/peer to the host parameter and then to the server
            // address. alpn "h2, http/1.1" becomes ["h2","http/1.1"].
            stream.put(
                "tlsSettings",
                JSONObject().put("serverName", sni.ifBlank { q("host").ifBlank { host } })
                    .also { if (fp.isNotBlank()) it.put("fingerprint", fp) }
                    .also { o -> q("alpn").takeIf { it.isNotBlank() }?.let { a ->
                        o.put("alpn", JSONArray().also { arr -> a.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { arr.put(it) } }) } }
            )
        }
        if (network == "ws") {
            stream.put("wsSettings", JSONObject().put("path", q("path").ifBlank { "/" })
                .also { o -> q("host").takeIf { it.isNotBlank() }?.let { o.put("headers", JSONObject().put("Host", it)) } })
        } else if (network == "grpc") {
            // The gRPC serviceName is written even when it is empty.
            stream.put("grpcSettings", JSONObject().put("serviceName", q("serviceName")))
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", protocol)
            .put("settings", settings)
            .put("streamSettings", stream)
    }

    private fun ssOutbound(url: String): JSONObject? {
        // A link containing "@" is treated as user info plus host. Otherwise everything before the
        // fragment must be base64 of that same form.
        val rest = url.substringAfter("://").substringBefore("#")
        val decoded = if (rest.contains("@")) rest else (decodeB64(rest) ?: return null)
        // The user info may be plain "method:password" or percent-encoded base64 of it. If
        // decoding fails, the text is kept as is and is then rejected below when it has no ":".
        val userinfo = decoded.substringBefore("@").let { u -> if (u.contains(":")) u else (decodeB64(pctDecode(u)) ?: u) }
        val hostport = decoded.substringAfter("@", "")
        // The user info is plain "method:password", or base64 of it. The first ":" splits method from
        // password, so the password may itself contain ":".
        if (hostport.isBlank() || !userinfo.contains(":")) return null
        val host = hostport.substringBeforeLast(":")
        val port = hostport.substringAfterLast(":").substringBefore("?").toIntOrNull() ?: return null
        if (port !in 1..65535 || host.isBlank()) return null
        val method = userinfo.substringBefore(":")
        val pwd = userinfo.substringAfter(":")
        return JSONObject()
            .put("protocol", "shadowsocks")
            .put(
                "settings",
                JSONObject().put(
                    "servers",
                    JSONArray().put(
                        JSONObject().put("address", host).put("port", port)
                            .put("method", method).put("password", pwd)
                    )
                )
            )
    }

    private fun endpointFromUrl(url: String, protocol: String, dialable: Boolean): V2RaySaved? {
        val u = try { URI(url) } catch (_: Exception) { return null }
        val host = u.host ?: return null
        // When no port is written, the default is 80 for http and 1080 for everything else.
        val port = if (u.port > 0) u.port else if (protocol == "http") 80 else 1080
        if (port !in 1..65535) return null
        return V2RaySaved(url, protocol, host, port, dialable, protocol)
    }

    private fun userHost(url: String): Pair<String, Int> {
        val u = try { URI(url.substringBefore("#")) } catch (_: Exception) { return "" to 0 }
        val host = u.host ?: return "" to 0
        return host to u.port
    }

    /**
     * The first matching key wins. Parts without "=" are skipped, and the value is returned raw
     * for the caller to decode.
     */
    private fun queryParam(query: String, key: String): String {
        for (part in query.split("&")) {
            val kv = part.split("=", limit = 2)
            if (kv.size == 2 && kv[0] == key) return kv[1]
        }
        return ""
    }

    private fun pctDecode(v: String): String {
        if (v.isEmpty()) return v
        return try {
            // "+" is escaped first so that it stays a literal plus; URLDecoder would otherwise
            // turn it into a space. Malformed escapes return the input unchanged.
            URLDecoder.decode(v.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) { v }
    }

    /** Tolerant Base64/Base64URL decoder. */
    private fun decodeB64(raw: String): String? {
        // Line breaks are removed so that wrapped base64 still decodes. Any other whitespace makes
        // decoding fail.
        val clean = raw.trim().replace("\n", "").replace("\r", "")
        if (clean.isBlank()) return null
        val bytes = decodeB64Bytes(clean) ?: return null
        return String(bytes, Charsets.UTF_8)
    }

    private fun decodeB64Bytes(input: String): ByteArray? {
        val src = input.trimEnd('=')
        // Padding is stripped, so padded and unpadded input are both accepted. A length of 4n+1
        // leaves too few bits for a whole byte and is rejected.
        if (src.isEmpty() || src.length % 4 == 1) return null
        val out = ArrayList<Byte>(src.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (ch in src) {
            // The standard and URL-safe alphabets are both accepted. Any other character fails the
            // whole decode.
            val v = when (ch) {
                in 'A'..'Z' -> ch - 'A'
                in 'a'..'z' -> ch - 'a' + 26
                in '0'..'9' -> ch - '0' + 52
                '+', '-' -> 62
                '/', '_' -> 63
                else -> return null
            }
            // Each character adds 6 bits, and a byte is emitted once 8 are pending. For example,
            // "TQ" is 19 and 16: buffer 1232, bits 12→4, byte 1232>>4 = 77. Leftover bits at the
            // end are dropped.
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
