/*
 * Turns typed text commands into reply strings, or returns null when the text is not one of its
 * commands. handle lowercases and splits the input, picks a subcommand, and hands off to start,
 * stop, hunt, showIp or status. The running flag and the two baselines are shared volatile state:
 * start records this app's byte counters, and hunt reports growth since then only while running is
 * true. Only TrafficStats counters and interface addresses are read, and no packets are captured.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Process
import java.net.NetworkInterface
import java.util.Locale

object PacketSnifferCmd {
    @Volatile private var running = false
    @Volatile private var baselineRx = 0L
    @Volatile private var baselineTx = 0L

    /**
     * Blank input or text without a recognized head returns null, so a caller can try other
     * handlers.
     */
    fun handle(ctx: Context, raw: String): String? {
        val s = raw.trim()
        val l = s.lowercase(Locale.US)
        if (l.isEmpty()) return null

        val isSniffHead =
            l.startsWith("packet sniffer") ||
            l.startsWith("pocket sniffer") ||
            l == "sniffer" ||
            l.startsWith("sniffer ")
        // Exact phrases such as "hunt" or "show ip" are accepted even without a sniffer head.
        val matchHead = isSniffHead ||
            setOf("hunt", "show ip", "show ip address", "show ip adress").contains(l) ||
            l.startsWith("packet sniffer") ||
            l.startsWith("pocket sniffer")

        if (!matchHead) return null

        // parse subcommand
        val toks = l.split(Regex("\\s+"))
        // Branch order matters because the third token decides run or stop: "packet sniffer go"
        // maps to run, while "sniffer stop" has no third token and falls through to status.
        val sub = when {
            l == "hunt" -> "hunt"
            l.startsWith("show ip") -> "ip"
            toks.getOrNull(2) in setOf("go", "run", "start") -> "run"
            toks.getOrNull(2) in setOf("stop", "end") -> "stop"
            toks.getOrNull(1) == "sniffer" && toks.getOrNull(2) == null -> "status"
            l == "packet sniffer" || l == "pocket sniffer" || l == "sniffer" -> "status"
            else -> toks.getOrNull(2) ?: "status"
        }

        return when (sub) {
            "go", "run", "start" -> start(ctx)
            "stop", "end" -> stop()
            "hunt" -> hunt(ctx)
            "ip", "address", "adress" -> showIp(ctx)
            else -> status(ctx)
        }
    }

    private fun start(ctx: Context): String {
        val uid = Process.myUid()
        // Negative counter values are clamped to zero, so later deltas in hunt stay non-negative.
        baselineRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        baselineTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        running = true
        return "Packet sniffer RUN (own app UID). cmds: hunt | show ip | stop"
    }

    private fun stop(): String {
        running = false
        return "Packet sniffer STOP"
    }

    private fun status(ctx: Context): String {
        val uid = Process.myUid()
        // These values are left unclamped, so fmt prints n/a for any negative result.
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        val totalRx = TrafficStats.getTotalRxBytes()
        val totalTx = TrafficStats.getTotalTxBytes()
        return buildString {
            appendLine("sniffer: ${if (running) "ON" else "OFF"}")
            appendLine("app RX/TX: ${fmt(rx)} / ${fmt(tx)}")
            appendLine("device RX/TX: ${fmt(totalRx)} / ${fmt(totalTx)}")
            append("hint: packet sniffer go | hunt | show ip address")
        }
    }

    private fun hunt(ctx: Context): String {
        val uid = Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
        // While running, this shows growth since start, clamped to zero if a counter falls below
        // its baseline; otherwise it shows the cumulative total.
        val dRx = if (running) (rx - baselineRx).coerceAtLeast(0L) else rx
        val dTx = if (running) (tx - baselineTx).coerceAtLeast(0L) else tx
        return buildString {
            appendLine("HUNT send/receive (this app)")
            appendLine("receive(get): +${fmt(dRx)}")
            appendLine("send: +${fmt(dTx)}")
            appendLine("device total RX/TX: ${fmt(TrafficStats.getTotalRxBytes())} / ${fmt(TrafficStats.getTotalTxBytes())}")
        }
    }

    private fun showIp(ctx: Context): String {
        val out = mutableListOf<String>()
        // WiFi IP (IPv4)
        try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wm.connectionInfo?.ipAddress?.let { ip ->
                if (ip != 0) {
                    // The lowest octet sits in the lowest byte, so 0x0100A8C0 prints as
                    // 192.168.0.1.
                    val b = String.format(Locale.US, "%d.%d.%d.%d", ip and 0xFF, ip shr 8 and 0xFF, ip shr 16 and 0xFF, ip shr 24 and 0xFF)
                    out += "wifi: $b"
                }
            }
        } catch (_: Throwable) {}
        // addresses of all up, non-loopback interfaces
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                // Down and loopback interfaces are skipped, and each remaining IPv4 or IPv6
                // address gets its own line.
                if (!ni.isUp || ni.isLoopback) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    if (a.isLoopbackAddress) continue
                    out += "${ni.name}: ${a.hostAddress}"
                }
            }
        } catch (_: Throwable) {}
        return if (out.isEmpty()) "no IP" else out.joinToString("\n")
    }

    /**
     * Negative counts print n/a, and anything under 1 MB shows as KB with one decimal. For
     * example, 512 bytes gives 0.5 KB and 1572864 bytes gives 1.50 MB.
     */
    private fun fmt(b: Long): String {
        if (b < 0) return "n/a"
        val kb = b / 1024.0
        val mb = kb / 1024.0
        return if (mb >= 1.0) String.format(Locale.US, "%.2f MB", mb)
        else String.format(Locale.US, "%.1f KB", kb)
    }
}
