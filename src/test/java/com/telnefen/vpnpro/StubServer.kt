/*
 * ensure() is the only entry point. It compares the CA text served at stub.server through port
 * 18080 with the build's ca.pem, starts the Python server through start() when they differ, and
 * then records the gate's SOCKS port. servedCa() is the probe that both steps poll.
 */
package com.telnefen.vpnpro

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread

/**
 * Starts the stand-in for the outside hosts (stubs/server/server.py) once per test JVM, unless one
 * signing with this build's CA (system property stub.ca.dir, made by stubs/server/certs.sh) already
 * answers on 127.0.0.1:18080, the JVM's http/https proxy. A server there with another CA is left
 * alone: ours then runs on a free port and the proxy properties point at it; the SOCKS port property
 * points at its gate (stubs/server/handlers_vpn.py). Stopped at JVM exit.
 */
object StubServer {
    private const val PORT = 18080
    /**
     * Set only at the end of ensure(), so a call that throws leaves it false and the next call
     * tries again.
     */
    private var ready = false

    @Synchronized
    fun ensure() {
        if (ready) return
        val caDir = File(System.getProperty("stub.ca.dir") ?: error("system property stub.ca.dir is not set"))
        val ca = File(caDir, "ca.pem").readText()
        val running = servedCa(PORT)
        if (running != ca) {
            // Null means nothing answers on 18080, so that port is taken. A mismatching answer
            // means another server holds it, and a free port is picked by binding port 0.
            val port = if (running == null) PORT else ServerSocket(0).use { it.localPort }
            start(caDir, port, ca)
            // The proxy properties change only when our server was started. When 18080 already
            // serves our CA, the JVM's existing proxy settings are used as they are.
            for (p in listOf("http.proxyPort", "https.proxyPort")) System.setProperty(p, port.toString())
        }
        // The code's fixed gate addresses reach the stand-in gate through the JVM's SOCKS setting.
        System.setProperty("socksProxyPort", URL("http://stub.server/vpn-gate").readText().substringAfter(':'))
        ready = true
    }

    private fun start(caDir: File, port: Int, ca: String) {
        val pb = ProcessBuilder("python3", "stubs/server/server.py").redirectErrorStream(true)
        pb.environment()["STUB_CA_DIR"] = caDir.path
        pb.environment()["STUB_PORT"] = port.toString()
        // The gate listens one port above the server, for example 18081 for 18080.
        pb.environment()["STUB_GATE_PORT"] = (port + 1).toString()
        val process = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // The server's lines (gaps: hosts/paths with no stand-in) go to the test's stderr.
        thread(isDaemon = true, name = "stub-server-log") {
            process.inputStream.bufferedReader().forEachLine { System.err.println(it) }
        }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms, for up to 20 s, until the new process serves this build's CA. It
        // fails early if the process has exited.
        while (servedCa(port) != ca) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stand-in server did not start on port $port" }
            Thread.sleep(100)
        }
    }

    /**
     * Any failure gives null, including a refused connection or the 1 s connect or 2 s read
     * timeout.
     */
    private fun servedCa(port: Int): String? = try {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        val conn = URL("http://stub.server/ca.pem").openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = 1000
        conn.readTimeout = 2000
        conn.inputStream.bufferedReader().use { it.readText() }
    } catch (_: Exception) {
        null
    }
}
