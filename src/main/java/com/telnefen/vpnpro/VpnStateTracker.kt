/*
 * Holds the latest VPN status and traffic figures in volatile fields that only its own update
 * methods write. updateStatus maps each status line to one of three states, updateTraffic replaces
 * all the readings together, and the format helpers turn byte counts into display strings.
 */
package com.telnefen.vpnpro

import java.util.Locale

/**
 * The VPN session as last reported by VpnProVpnService: status line, connection state and
 * telemetry, for screens that open while the service runs. In memory only.
 */
object VpnStateTracker {
    const val STATE_DISCONNECTED = "DISCONNECTED"
    const val STATE_CONNECTING = "CONNECTING"
    const val STATE_CONNECTED = "CONNECTED"

    /** Keeps retrying gates instead of giving up; not saved, so it is off after a restart. */
    @Volatile var hardConnectionEnabled: Boolean = false

    @Volatile var lastStatus: String = ""
        private set
    @Volatile var state: String = STATE_DISCONNECTED
        private set

    @Volatile var pingMs: Long = 0L
        private set
    @Volatile var jitterMs: Long = 0L
        private set
    @Volatile var upload: String = ""
        private set
    @Volatile var download: String = ""
        private set
    @Volatile var sent: String = ""
        private set
    @Volatile var received: String = ""
        private set

    /** The same prefixes MainActivity reads from the STATUS broadcast decide the state. */
    fun updateStatus(msg: String) {
        lastStatus = msg
        // The order matters: success prefixes are checked first, then failure prefixes, and any
        // other line keeps CONNECTED or else means CONNECTING. This way a progress line that
        // arrives while connected does not lower the state.
        state = when {
            msg.startsWith("CONNECTED") || msg.startsWith("ROTATE OK") -> STATE_CONNECTED
            msg.startsWith("FAILED") || msg.startsWith("SESSION — Disconnected") -> STATE_DISCONNECTED
            state == STATE_CONNECTED -> STATE_CONNECTED
            else -> STATE_CONNECTING
        }
    }

    /**
     * Each field is volatile on its own, so a reader during this call may see some new values and
     * some old ones.
     */
    fun updateTraffic(pingMs: Long, jitterMs: Long, up: String, down: String, send: String, recv: String) {
        this.pingMs = pingMs
        this.jitterMs = jitterMs
        upload = up
        download = down
        sent = send
        received = recv
    }

    fun formatRate(bps: Double): String = formatBytes(bps.toLong()) + "/s"

    /**
     * Negative counts show as 0 B. Locale.US keeps a dot as the decimal separator, so 1536 gives
     * "1.5 KB".
     */
    fun formatBytes(bytes: Long): String {
        val b = bytes.coerceAtLeast(0L).toDouble()
        return when {
            b < 1024 -> "${bytes.coerceAtLeast(0L)} B"
            b < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", b / 1024)
            b < 1024.0 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", b / (1024 * 1024))
            else -> String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024))
        }
    }
}
