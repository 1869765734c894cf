/*
 * Listens for SOCKS5 clients on listenPort and, for each one, connects to a fixed upstream HTTP
 * proxy, asks it to CONNECT to the requested host and port, and then copies bytes both ways. start
 * runs an accept loop on a daemon thread that spawns one handler thread per client. stop clears
 * the shared running flag and closes the server socket, which ends that loop. Each handler runs
 * greeting, request, upstream CONNECT and relay in that order, and it closes both sockets when
 * done.
 */
package com.telnefen.vpnpro

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Local SOCKS5 server that tunnels each connection through an upstream HTTP CONNECT proxy.
 */
class HttpConnectSocksBridge(
    private val upstreamHost: String,
    private val upstreamPort: Int,
    val listenPort: Int = 10808,
    private val socketProtector: ((Socket) -> Unit)? = null
) {
    private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)

    fun start() {
        // compareAndSet makes a second start call a no-op while the bridge is running.
        if (!running.compareAndSet(false, true)) return
        try {
            server = ServerSocket(listenPort, 50, InetAddress.getByName(""))
            thread(isDaemon = true, name = "http-connect-socks") {
                while (running.get()) {
                    // stop closes the server, so accept throws; the running check then leaves the
                    // loop, while accept errors during normal running are retried.
                    val c = try { server?.accept() } catch (_: Exception) { if (!running.get()) break else continue }
                    if (c == null) break
                    thread(isDaemon = true, name = "socks-cli") { handle(c) }
                }
            }
        } catch (_: Exception) { running.set(false) }
    }

    fun stop() {
        running.set(false)
        try { server?.close() } catch (_: Exception) { }
        server = null
    }

    private fun handle(client: Socket) {
        client.soTimeout = 30000
        var up: Socket? = null
        try {
            val cin = client.getInputStream()
            val cout = client.getOutputStream()

            if (!socksGreeting(cin, cout)) return
            val dest = socksConnectReq(cin) ?: return // host, port

            val upstreamSocket = Socket()
            up = upstreamSocket
            // The protector runs on the fresh socket before connect is called.
            socketProtector?.invoke(upstreamSocket)
            upstreamSocket.tcpNoDelay = true
            upstreamSocket.keepAlive = true
            upstreamSocket.connect(InetSocketAddress(upstreamHost, upstreamPort), 12000)
            upstreamSocket.soTimeout = 30000

            val uin = upstreamSocket.getInputStream()
            val uout = upstreamSocket.getOutputStream()

            // The Host header drops the port only for 80 and 443, so a request for
            // example.org:8080 keeps ":8080".
            val hostHeader = if (dest.second == 80 || dest.second == 443) dest.first else "${dest.first}:${dest.second}"
            val req = buildString {
                append("CONNECT ").append(dest.first).append(":").append(dest.second).append(" HTTP/1.1\r\n")
                append("Host: ").append(hostHeader).append("\r\n")
                append("User-Agent: Mozilla/5.0 (Android; Mobile)\r\n")
                append("Proxy-Connection: Keep-Alive\r\n")
                append("Connection: Keep-Alive\r\n")
                append("\r\n")
            }
            uout.write(req.toByteArray(StandardCharsets.US_ASCII))
            uout.flush()

            val hdr = readHttpHeader(uin)
            // The proxy reply counts as success if its header text contains " 200" anywhere.
            if (!hdr.contains(" 200")) {
                // This is a 10-byte SOCKS5 reply with status 0x05, connection refused, and a
                // zeroed IPv4 bind address and port.
                cout.write(byteArrayOf(0x05, 0x05, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                cout.flush()
                return
            }

            // The reply has the same 10-byte shape with status 0x00, which tells the client the
            // tunnel is open.
            cout.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            cout.flush()

            // Timeouts are cleared for the relay, so an idle tunnel is not cut after 30 seconds.
            client.soTimeout = 0
            upstreamSocket.soTimeout = 0
            val t1 = thread(isDaemon = true) {
                try {
                    val buf = ByteArray(16384)
                    while (running.get()) {
                        val n = cin.read(buf); if (n <= 0) break
                        uout.write(buf, 0, n); uout.flush()
                    }
                } catch (_: Exception) {}
                // This half-closes the upstream when the client side ends, so the other direction
                // can still drain.
                try { upstreamSocket.shutdownOutput() } catch (_: Exception) {}
            }
            val t2 = thread(isDaemon = true) {
                try {
                    val buf = ByteArray(16384)
                    while (running.get()) {
                        val n = uin.read(buf); if (n <= 0) break
                        cout.write(buf, 0, n); cout.flush()
                    }
                } catch (_: Exception) {}
                try { client.shutdownOutput() } catch (_: Exception) {}
            }
            // block until both relay directions finish
            t1.join(); t2.join()
        } catch (_: Exception) {
        } finally {
            try { client.close() } catch (_: Exception) {}
            try { up?.close() } catch (_: Exception) {}
        }
    }

    private fun socksGreeting(ins: InputStream, outs: OutputStream): Boolean {
        val ver = ins.read()
        val n = ins.read()
        // Only version 5 with at least one offered method is accepted. The methods are read and
        // discarded, and the reply always selects 0x00, no authentication.
        if (ver != 5 || n < 1) return false
        val methods = ByteArray(n)
        var r = 0
        while (r < n) { val k = ins.read(methods, r, n - r); if (k <= 0) return false; r += k }
        outs.write(byteArrayOf(0x05, 0x00))
        outs.flush()
        return true
    }

    // returns Pair(host, port) or null
    private fun socksConnectReq(ins: InputStream): Pair<String, Int>? {
        val hdr = ByteArray(4)
        if (readFully(ins, hdr) < 4) return null
        // This requires version 5 and command 1, CONNECT, and it ignores the reserved byte hdr[2].
        // Address type 0x01 becomes dotted IPv4 text and 0x03 becomes a length-prefixed name; any
        // other type, such as IPv6, returns null, which drops the client.
        if (hdr[0].toInt() != 5 || hdr[1].toInt() != 1) return null
        val host: String = when (hdr[3].toInt() and 0xFF) {
            0x01 -> { val b = ByteArray(4); if (readFully(ins, b) < 4) return null; java.net.InetAddress.getByAddress(b).hostAddress ?: return null }
            0x03 -> { val ln = ins.read(); if (ln <= 0) return null; val b = ByteArray(ln); if (readFully(ins, b) < ln) return null; String(b, StandardCharsets.US_ASCII) }
            else -> return null
        }
        val pb = ByteArray(2)
        if (readFully(ins, pb) < 2) return null
        // The port is big-endian, so the bytes 0x01 0xBB give 443.
        val port = ((pb[0].toInt() and 0xFF) shl 8) or (pb[1].toInt() and 0xFF)
        return host to port
    }

    private fun readFully(ins: InputStream, buf: ByteArray): Int {
        var read = 0
        while (read < buf.size) {
            val r = ins.read(buf, read, buf.size - read)
            // It returns the count read so far, and callers compare that count with the buffer
            // size to detect an early end of stream.
            if (r <= 0) break
            read += r
        }
        return read
    }

    private fun readHttpHeader(ins: InputStream): String {
        val sb = StringBuilder()
        val one = ByteArray(1)
        // Bytes are read one at a time, so nothing past the header is taken from the stream the
        // relay uses later. Reading stops at the blank line, at end of stream, or at 4096
        // characters.
        while (sb.length < 4096) {
            val n = ins.read(one)
            if (n <= 0) break
            val c = one[0].toInt().toChar()
            sb.append(c)
            if (sb.endsWith("\r\n\r\n")) break
        }
        return sb.toString()
    }
}
