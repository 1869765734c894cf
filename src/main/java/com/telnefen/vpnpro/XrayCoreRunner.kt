/*
 * Runs a proxy core executable as a child process and reports when its local SOCKS port is ready.
 * The binary comes from the native library directory, or else is copied from the assets for the
 * first supported ABI into filesDir/xray. start writes the config there, launches the process,
 * drains its output on a daemon thread and polls the port until it answers. stop ends the process,
 * and one shared AtomicReference tracks the current run.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object XrayCoreRunner {
    /**
     * Holds the live process or null; stop clears it with getAndSet, so only one caller gets a
     * given process to tear down.
     */
    private val processRef = AtomicReference<Process?>(null)
    fun socksPort(): Int = V2RayShare.LOCAL_SOCKS_PORT
    /**
     * exitValue throws while the process is alive, so the exception means running; an exited or
     * absent process gives false.
     */
    fun isRunning(): Boolean = processRef.get()?.let { p ->
        try { p.exitValue(); false } catch (_: IllegalThreadStateException) { true }
    } ?: false

    fun available(ctx: Context): Boolean = coreBinary(ctx) != null

    private fun nativeCore(ctx: Context): File? {
        // A file of 1024 bytes or less counts as missing, and the asset copy is used instead.
        val so = File(ctx.applicationInfo.nativeLibraryDir, "libxray.so")
        return if (so.exists() && so.length() > 1024) so else null
    }

    private fun coreBinary(ctx: Context): File? = nativeCore(ctx) ?: ensureBinary(ctx)

    @Synchronized
    fun start(ctx: Context, configJson: String): Boolean {
        // Any earlier run is stopped first so only one process holds the port; @Synchronized keeps
        // start and stop from interleaving.
        stop()
        val bin = coreBinary(ctx) ?: return false
        val workDir = File(ctx.filesDir, "xray").apply { mkdirs() }
        val configFile = File(workDir, "config.json")
        try {
            // The config is rewritten on every start, and a write failure returns false before any
            // process launches.
            configFile.writeText(configJson, Charsets.UTF_8)
        } catch (_: Exception) {
            return false
        }
        return try {
            val pb = ProcessBuilder(bin.absolutePath, "run", "-c", configFile.absolutePath)
            pb.directory(workDir)
            pb.redirectErrorStream(true)
            val proc = pb.start()
            processRef.set(proc)
            // Output is read until end of stream so the pipe buffer cannot fill and stall the
            // core.
            Thread {
                try {
                    BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8)).use { r ->
                        while (r.readLine() != null) {
                            // drain
                        }
                    }
                } catch (_: Exception) {
                }
            }.apply { isDaemon = true; name = "xray-log" }.start()
            // Allows up to 8 s for the port to answer; on timeout or early exit the process is
            // killed and start returns false.
            if (!waitForSocks("127.0.0.1", socksPort(), 8000)) {
                stop()
                false
            } else true
        } catch (_: Exception) {
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        val p = processRef.getAndSet(null) ?: return
        try {
            p.destroy()
        } catch (_: Exception) {
        }
        try {
            // API 26 and later can wait with a timeout and force-kill; older versions poll
            // exitValue every 50 ms over the same 1.5 s.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly()
                }
                return
            }
            val deadline = System.currentTimeMillis() + 1500
            while (System.currentTimeMillis() < deadline) {
                try {
                    p.exitValue()
                    return
                } catch (_: IllegalThreadStateException) {
                }
                Thread.sleep(50)
            }
            try {
                p.exitValue()
            } catch (_: IllegalThreadStateException) {
                // Past the deadline, a process that is still running gets one more destroy, with
                // no further wait.
                p.destroy()
            }
        } catch (_: Exception) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    p.destroyForcibly()
                } else {
                    p.destroy()
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun abiAssetPath(ctx: Context): String? {
        // ABIs are tried in device preference order, armeabi maps to the armeabi-v7a asset, and
        // unknown ABIs are skipped.
        for (abi in Build.SUPPORTED_ABIS ?: emptyArray()) {
            val abi = when (abi) {
                "arm64-v8a" -> "arm64-v8a"
                "armeabi-v7a" -> "armeabi-v7a"
                "armeabi" -> "armeabi-v7a"
                "x86_64" -> "x86_64"
                "x86" -> "x86"
                else -> null
            } ?: continue
            val p = "xray/$abi/xray"
            try {
                // Opening and closing the stream only checks that the asset exists.
                ctx.assets.open(p).use { }
                return p
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun ensureBinary(ctx: Context): File? {
        val asset = abiAssetPath(ctx) ?: return null
        val dir = File(ctx.filesDir, "xray").apply { mkdirs() }
        val out = File(dir, "xray")
        // An existing copy of at least 1024 bytes is reused without comparing it to the asset.
        val needsExtract = !out.exists() || out.length() < 1024
        if (needsExtract) {
            try {
                // Writing to a temp file and then renaming means an interrupted copy never sits at
                // the final path.
                val tmp = File(dir, "xray.tmp")
                ctx.assets.open(asset).use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                if (!tmp.renameTo(out)) return null
            } catch (_: Exception) {
                return null
            }
        }
        return if (out.exists() && out.length() >= 1024) {
            try {
                out.setReadable(true, true)
                // Owner-only read and execute bits let the process be launched; failures here are
                // ignored.
                out.setExecutable(true, true)
            } catch (_: Exception) {
            }
            out
        } else {
            null
        }
    }

    /** Polls until the SOCKS5 port answers a no-auth greeting (0x05 0x01 0x00). */
    private fun waitForSocks(host: String, port: Int, timeoutMs: Int): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!isRunning()) return false
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 400)
                    s.soTimeout = 800
                    val out = s.getOutputStream()
                    val inp = s.getInputStream()
                    out.write(byteArrayOf(0x05, 0x01, 0x00))
                    out.flush()
                    val gre = ByteArray(2)
                    val n = inp.read(gre)
                    // A reply of 0x05 0x00 means no-auth is accepted; any other reply, short read
                    // or error retries after 120 ms.
                    if (n == 2 && gre[0] == 0x05.toByte() && gre[1] == 0x00.toByte()) return true
                }
            } catch (_: Exception) {
            }
            try {
                Thread.sleep(120)
            } catch (_: Exception) {
            }
        }
        return false
    }
}
