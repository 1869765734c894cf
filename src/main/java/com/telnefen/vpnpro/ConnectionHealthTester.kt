package com.telnefen.vpnpro

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Page test through a SOCKS5 endpoint: no-auth greeting, CONNECT to a fixed page host, one HTTP
 * request. Passes when the page answers with a 2xx/3xx status line.
 */
object ConnectionHealthTester {

    class Result(val ok: Boolean, val detail: String, val latencyMs: Long)

    private const val PAGE_HOST = "connectivitycheck.gstatic.com"
    private const val PAGE_PORT = 80
    private const val PAGE_PATH = "/generate_204"

    fun probeViaSocks(host: String, port: Int, timeoutMs: Int): Result {
        val t0 = System.currentTimeMillis()
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
                s.soTimeout = timeoutMs
                val ins = s.getInputStream()
                val out = s.getOutputStream()

                out.write(byteArrayOf(0x05, 0x01, 0x00))
                out.flush()
                val m = readN(ins, 2) ?: return Result(false, "socks: no greeting reply", -1L)
                if (m[0] != 0x05.toByte() || m[1] != 0x00.toByte()) return Result(false, "socks: method refused", -1L)

                val name = PAGE_HOST.toByteArray(Charsets.US_ASCII)
                out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, name.size.toByte()) + name +
                    byteArrayOf((PAGE_PORT shr 8).toByte(), PAGE_PORT.toByte()))
                out.flush()
                val r = readN(ins, 4) ?: return Result(false, "socks: no connect reply", -1L)
                if (r[1] != 0x00.toByte()) return Result(false, "socks: connect refused (${r[1].toInt() and 0xFF})", -1L)
                // Skip the bound address of the reply.
                val addrLen = when (r[3].toInt()) {
                    0x01 -> 4
                    0x04 -> 16
                    0x03 -> ins.read().coerceAtLeast(0)
                    else -> 0
                }
                readN(ins, addrLen + 2) ?: return Result(false, "socks: short connect reply", -1L)

                out.write(("GET $PAGE_PATH HTTP/1.1\r\nHost: $PAGE_HOST\r\n" +
                    "User-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
                out.flush()
                val line = readLine(ins)
                val code = line.split(" ").getOrNull(1)?.toIntOrNull()
                if (!line.startsWith("HTTP/") || code == null) return Result(false, "page: no HTTP reply", -1L)
                val ms = System.currentTimeMillis() - t0
                if (code in 200..399) Result(true, "page HTTP $code", ms) else Result(false, "page HTTP $code", -1L)
            }
        } catch (e: Exception) {
            Result(false, e.message ?: e.javaClass.simpleName, -1L)
        }
    }

    private fun readN(ins: InputStream, n: Int): ByteArray? {
        val b = ByteArray(n)
        var got = 0
        while (got < n) {
            val k = ins.read(b, got, n - got)
            if (k <= 0) return null
            got += k
        }
        return b
    }

    private fun readLine(ins: InputStream): String {
        val sb = StringBuilder()
        while (sb.length < 512) {
            val c = ins.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }
}
