package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Green proxies: live HTTP-CONNECT / SOCKS5 proxies found by the console's scan. The greens, the
 * last range and its ports are kept; the saved proxy (ProxyPrefs) naming a green makes it the
 * gate the VPN tries first.
 */
object GreenProxyEngine {

    private const val PREF = "nerd_v_green_proxy_v1"
    private const val MAX_GREENS = 50
    private const val AUTO_PUBLIC = 200
    private val DEFAULT_PORTS = listOf(8080, 3128, 1080)
    private val running = AtomicBoolean(false)

    data class Green(val ipPort: String, val protocol: String, val latencyMs: Long) {
        fun toGate(): Gate = Gate(ipPort, protocol, source = "green", pingMs = latencyMs.toInt())
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun greens(ctx: Context): List<Green> {
        val arr = try { JSONArray(prefs(ctx).getString("greens", "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Green(it.optString("ip_port"), it.optString("protocol", "http"), it.optLong("ms", -1L)) }
        }.filter { it.ipPort.contains(":") }
    }

    private fun saveGreens(ctx: Context, list: List<Green>) {
        val arr = JSONArray()
        list.take(MAX_GREENS).forEach { arr.put(JSONObject().put("ip_port", it.ipPort).put("protocol", it.protocol).put("ms", it.latencyMs)) }
        prefs(ctx).edit().putString("greens", arr.toString()).apply()
    }

    fun lastPorts(ctx: Context): List<Int> =
        (prefs(ctx).getString("ports", "") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }

    /** The green the saved proxy names, or null. */
    fun preferredGate(ctx: Context): Gate? {
        val saved = "${ProxyPrefs.host(ctx)}:${ProxyPrefs.port(ctx)}"
        return greens(ctx).firstOrNull { it.ipPort == saved }?.toGate()
    }

    fun activeTarget(ctx: Context): String = preferredGate(ctx)?.ipPort ?: "none"

    /** Proxy rotate: saves the green after the current one and returns it. */
    fun next(ctx: Context): Gate? {
        val list = greens(ctx)
        if (list.isEmpty()) return null
        val current = list.indexOfFirst { it.ipPort == activeTarget(ctx) }
        val g = list[(current + 1) % list.size]
        ProxyPrefs.set(ctx, g.ipPort.substringBeforeLast(':'), g.ipPort.substringAfterLast(':').toInt())
        return g.toGate()
    }

    /**
     * mode: "auto" (public lists + the saved range), "last" (the saved range) or a range
     * a.b.c.d[/n]. Runs on its own thread; each green prints as it is found and is kept. autoSave
     * also keeps the range and ports and makes the first green the saved proxy.
     */
    fun scan(
        ctx: Context,
        mode: String,
        ports: List<Int>,
        onlyGreen: Boolean,
        autoSave: Boolean,
        onLine: (String) -> Unit
    ) {
        if (!running.compareAndSet(false, true)) {
            onLine("SCAN already running")
            return
        }
        val app = ctx.applicationContext
        thread(name = "green-scan") {
            val say: (String) -> Unit = { line -> synchronized(this) { onLine(line) } }
            try {
                val usePorts = ports.ifEmpty { DEFAULT_PORTS }
                val savedRange = prefs(app).getString("range", "") ?: ""
                val range = when (mode) {
                    "auto", "last" -> savedRange
                    else -> mode
                }
                val targets = LinkedHashSet<String>()
                if (mode == "auto") {
                    SourceRefresh.fetch(app).take(AUTO_PUBLIC).forEach { targets.add(it.ipPort) }
                }
                if (range.isNotBlank()) {
                    val hosts = hostsOf(range)
                    if (hosts == null) {
                        say("bad range: $range — use a.b.c.d or a.b.c.d/16..32")
                        say("SCAN finished · greens=0")
                        return@thread
                    }
                    for (h in hosts) for (p in usePorts) targets.add("$h:$p")
                }
                if (targets.isEmpty()) {
                    say("nothing to scan — scan <a.b.c.d/n> <ports>")
                    say("SCAN finished · greens=0")
                    return@thread
                }
                if (autoSave && mode != "auto" && mode != "last") {
                    prefs(app).edit().putString("range", range).putString("ports", usePorts.joinToString(",")).apply()
                }
                say("SCAN ${if (range.isBlank()) mode else range} · ports ${usePorts.joinToString(",")} · ${targets.size} probes")

                val found = java.util.Collections.synchronizedList(ArrayList<Green>())
                val pool = Executors.newFixedThreadPool(32)
                for (ipPort in targets) {
                    pool.execute {
                        val g = probe(ipPort)
                        if (g == null) {
                            if (!onlyGreen) say("dead $ipPort")
                            return@execute
                        }
                        val first = synchronized(found) { found.add(g); found.size == 1 }
                        say("GREEN ${g.ipPort} ${g.protocol} · ${g.latencyMs}ms")
                        if (first && autoSave) {
                            ProxyPrefs.set(app, g.ipPort.substringBeforeLast(':'), g.ipPort.substringAfterLast(':').toInt())
                            say("AUTO-SAVED ${g.ipPort} — proxy run 1 dns|browser")
                        }
                    }
                }
                pool.shutdown()
                pool.awaitTermination(6, TimeUnit.HOURS)

                val fresh = synchronized(found) { found.sortedBy { it.latencyMs } }
                // Greens probed again this time and found dead are dropped.
                saveGreens(app, fresh + greens(app).filter { it.ipPort !in targets })
                say("SCAN finished · greens=${fresh.size} · saved=${greens(app).size}")
            } catch (e: Exception) {
                say("SCAN finished · greens=0 · ${e.message}")
            } finally {
                running.set(false)
            }
        }
    }

    /** A green when the port answers an HTTP CONNECT or a SOCKS5 handshake. */
    private fun probe(ipPort: String): Green? {
        val host = ipPort.substringBeforeLast(':')
        val port = ipPort.substringAfterLast(':').toIntOrNull() ?: return null
        val ms = GateProber.ping(host, port, 1200)
        if (ms < 0) return null
        for (proto in listOf("http", "socks5")) {
            if (GateProber.probe(Gate(ipPort, proto), 2500)) return Green(ipPort, proto, ms)
        }
        return null
    }

    /** Addresses of a.b.c.d or a.b.c.d/n (n 16..32), or null if it is not one. */
    private fun hostsOf(range: String): List<String>? {
        val ip = range.substringBefore('/')
        val bits = if (range.contains('/')) range.substringAfter('/').toIntOrNull() ?: return null else 32
        val o = ip.split('.').map { it.toIntOrNull() ?: return null }
        if (o.size != 4 || o.any { it !in 0..255 } || bits !in 16..32) return null
        val base = o.fold(0L) { acc, b -> (acc shl 8) or b.toLong() } and (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        val count = 1L shl (32 - bits)
        return (0 until count).map { n ->
            val a = base + n
            "${(a shr 24) and 255}.${(a shr 16) and 255}.${(a shr 8) and 255}.${a and 255}"
        }
    }
}
