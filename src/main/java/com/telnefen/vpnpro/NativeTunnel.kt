/*
 * Runs a tun-to-SOCKS5 tunnel through the native TProxyService. writeHevConfig writes a YAML
 * config aimed at the given SOCKS host and port. start stops any earlier instance, then passes
 * that config path and a tun file descriptor to the native service. loaded records whether the
 * native calls worked at first use. running is the value isRunning falls back on when the native
 * status query throws.
 */
package com.telnefen.vpnpro

import hev.htproxy.TProxyService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object NativeTunnel {
    private val running = AtomicBoolean(false)

    @Volatile
    var loaded: Boolean = false
        private set

    /**
     * Runs on first access to the object. A status call that throws anything, including a missing
     * native library, leaves loaded false for the life of the process.
     */
    init {
        loaded = try {
            // Touch the service class to ensure its native library loads.
            TProxyService.TProxyIsRunning()
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        } catch (_: Throwable) {
            false
        }
    }

    fun writeHevConfig(file: File, socksHost: String, socksPort: Int) {
        // socksHost goes inside single quotes and socksPort is inserted unquoted. The host value
        // must not itself contain a quote.
        file.writeText(
            """
            tunnel:
              mtu: 1500
              ipv4: 198.18.0.1
            socks5:
              port: $socksPort
              address: '$socksHost'
              udp: 'tcp'
            mapdns:
              address: 198.18.0.2
              port: 53
              network: 100.64.0.0
              netmask: 255.192.0.0
              cache-size: 10000
            misc:
              task-stack-size: 86016
              tcp-buffer-size: 131072
              connect-timeout: 15000
              tcp-read-write-timeout: 86400000
              udp-read-write-timeout: 300000
              max-session-count: 0
              log-level: warn
            """.trimIndent()
        )
    }

    /**
     * Returns false when not loaded or when the native start reports failure. After a successful
     * start it polls up to 40 times at 50 ms, about 2 seconds, and returns as soon as the tunnel
     * runs. Otherwise it returns the final status check, while running stays true.
     */
    fun start(configFile: File, tunFd: Int): Boolean {
        if (!loaded) return false
        try {
            TProxyService.TProxyStopService()
        } catch (_: Throwable) {
        }

        return try {
            if (TProxyService.TProxyStartService(configFile.absolutePath, tunFd)) {
                running.set(true)
                repeat(40) {
                    Thread.sleep(50)
                    if (TProxyService.TProxyIsRunning()) return true
                }
                TProxyService.TProxyIsRunning()
            } else {
                false
            }
        } catch (_: Throwable) {
            running.set(false)
            false
        }
    }

    fun stop() {
        try {
            if (loaded) TProxyService.TProxyStopService()
        } catch (_: Throwable) {
        }
        running.set(false)
    }

    /**
     * A throwing native query falls back to the flag that start and stop maintain.
     */
    fun isRunning(): Boolean {
        return try {
            loaded && TProxyService.TProxyIsRunning()
        } catch (_: Throwable) {
            running.get()
        }
    }
}
