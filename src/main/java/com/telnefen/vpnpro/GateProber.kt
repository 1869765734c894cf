package com.telnefen.vpnpro

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import kotlin.math.abs

/**
 * ═══════════════════════════════════════════════════════════════════════
 *  GateProber — active gate validator + smart rotator.
 *
 *  A gate is probed by opening a raw TCP socket (optionally passed to
 *  [protect] first) and attempting the protocol handshake:
 *    · socks* proto → SOCKS5 exchange, reply must start with 0x05 0x00
 *    · otherwise    → HTTP CONNECT, reply checked for "200"
 * ═══════════════════════════════════════════════════════════════════════
 */
object GateProber {

    /** Connect + protocol-layer handshake. Returns true if it handshakes. */
    fun probe(gate: Gate, timeoutMs: Int = 3000, protect: ((Socket) -> Unit)? = null): Boolean {
        val parts = gate.ipPort.split(":")
        if (parts.size != 2) return false
        val host = parts[0]
        val port = parts[1].toIntOrNull() ?: return false
        return try {
            Socket().use { sock ->
                protect?.invoke(sock)
                sock.connect(InetSocketAddress(host, port), timeoutMs)
                sock.soTimeout = timeoutMs
                val inp = sock.getInputStream()
                val out = sock.getOutputStream()
                when {
                    gate.protocol.startsWith("socks") -> socks5Handshake(inp, out)
                    else -> httpConnectProbe(inp, out)
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Light-weight TCP-only reachability probe: doesn't handshake, just
     * confirms the port accepts a connection within timeout. Returns true
     * if the TCP connect completed.
     */
    fun softAlive(gate: Gate, timeoutMs: Int = 2500, protect: ((Socket) -> Unit)? = null): Boolean {
        val parts = gate.ipPort.split(":")
        if (parts.size != 2) return false
        val host = parts[0]
        val port = parts[1].toIntOrNull() ?: return false
        return try {
            Socket().use { sock ->
                protect?.invoke(sock)
                sock.tcpNoDelay = true
                sock.keepAlive = true
                sock.connect(InetSocketAddress(host, port), timeoutMs)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Ping gate host. Returns RTT ms, or -1 on failure. */
    fun ping(host: String, port: Int, timeoutMs: Int = 2000, protect: ((Socket) -> Unit)? = null): Long {
        val t0 = System.currentTimeMillis()
        return try {
            Socket().use { s ->
                protect?.invoke(s)
                s.connect(InetSocketAddress(host, port), timeoutMs)
                System.currentTimeMillis() - t0
            }
        } catch (_: Exception) { -1 }
    }

    /**
     * Jitter test: connects [count] times (default 3) and returns
     * Pair(meanRtt, jitter).
     * jitter = mean(|rtt[i] - rtt[i-1]|) across successful samples.
     * Returns Pair(-1, -1) if the gate fails all probes.
     */
    fun measureJitter(host: String, port: Int, count: Int = 3, protect: ((Socket) -> Unit)? = null): Pair<Long, Long> {
        val samples = ArrayList<Long>(count)
        repeat(count) {
            val p = ping(host, port, 1500, protect)
            if (p >= 0) samples.add(p)
            try { Thread.sleep(40) } catch (_: Exception) {}
        }
        if (samples.isEmpty()) return Pair(-1L, -1L)
        val mean = samples.average().toLong()
        if (samples.size < 2) return Pair(mean, 1L)
        var deltaSum = 0L
        for (i in 1 until samples.size) deltaSum += abs(samples[i] - samples[i - 1])
        val jitter = deltaSum / (samples.size - 1)
        return Pair(mean, jitter)
    }

    private fun httpConnectProbe(ins: InputStream, outs: OutputStream, targetHost: String = "www.google.com:443"): Boolean {
        val req = "CONNECT $targetHost HTTP/1.1\r\nHost: $targetHost\r\n" +
                  "User-Agent: Mozilla/5.0\r\nProxy-Connection: Keep-Alive\r\n\r\n"
        outs.write(req.toByteArray(Charsets.US_ASCII))
        outs.flush()
        val buf = ByteArray(512)
        val n = ins.read(buf)
        if (n <= 0) return false
        val resp = String(buf, 0, n, Charsets.US_ASCII)
        return resp.contains(" 200") || resp.contains("200 Connection")
    }

    private fun socks5Handshake(ins: InputStream, outs: OutputStream): Boolean {
        outs.write(byteArrayOf(0x05, 0x01, 0x00))
        outs.flush()
        val resp = ByteArray(2)
        val n = ins.read(resp)
        // method-selection reply: version 5, no auth
        if (n != 2 || resp[0] != 0x05.toByte() || resp[1] != 0x00.toByte()) return false
        outs.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, 14) + "www.google.com".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x01, 0xBB.toByte()))
        outs.flush()
        val r2 = ByteArray(10)
        val n2 = ins.read(r2)
        return n2 >= 4 && r2[0] == 0x05.toByte() && r2[1] == 0x00.toByte()
    }

    /**
     * High-level rotation: try gates until one passes probe.
     *
     * Returns the first passing gate or null if the entire pool dies.
     *
     * Outside the gaming/download/emergency modes, when [country] has at
     * least 2 characters, gates whose country contains it are tried first.
     */
    fun rotate(
        gates: List<Gate>,
        country: String,
        mode: String = "free",
        maxTries: Int = 24,
        exclude: Set<String> = emptySet(),             // ipPorts to skip
        protect: ((Socket) -> Unit)? = null
    ): Gate? {
        val curated = GateBank.getCuratedGatesForMode(mode)
        val liveGates = gates.filter { !it.source.startsWith("curated_") }

        val ordered: List<Gate> = when (mode) {
            "gaming" -> {
                val fastCountries = setOf("", "", "", "", "", "", "", "")
                val filtered = liveGates.sortedByDescending {
                    if (fastCountries.contains(it.country.uppercase(Locale.ROOT))) 2 else 0
                }
                curated.take(3) + filtered + curated.drop(3) + gates
            }
            "download" -> {
                val bwCountries = setOf("", "", "", "", "", "", "")
                val filtered = liveGates.sortedByDescending {
                    if (bwCountries.contains(it.country.uppercase(Locale.ROOT))) 2 else 0
                }
                curated.take(3) + filtered + curated.drop(3) + gates
            }
            "emergency" -> {
                liveGates + curated + gates
            }
            else -> {
                val want = country.trim().uppercase(Locale.ROOT)
                if (want.length >= 2) {
                    val corr = (liveGates + curated).filter { it.country.uppercase(Locale.ROOT).contains(want) }
                    if (corr.isNotEmpty()) corr + liveGates + curated
                    else liveGates + curated + gates
                } else {
                    liveGates + curated + gates
                }
            }
        }.distinctBy { it.ipPort }

        val timeout = when (mode) {
            "gaming"    -> 1800
            "download"  -> 2800
            "emergency" -> 3200
            else        -> 2500
        }

        // gaming, download and emergency try at least 40 gates
        val effectiveMaxTries = when (mode) {
            "gaming"    -> maxOf(maxTries, 40)
            "download"  -> maxOf(maxTries, 40)
            "emergency" -> maxOf(maxTries, 40)
            else        -> maxTries
        }

        var tries = 0
        for (gate in ordered) {
            if (gate.ipPort in exclude) continue
            if (tries++ >= effectiveMaxTries) break
            if (probe(gate, timeoutMs = timeout, protect = protect)) return gate
        }
        return null
    }
}
