/*
 * Runs the device VPN session: it picks a proxy gate, builds a TUN interface, starts a native
 * tunnel engine aimed at a SOCKS endpoint, and keeps that path healthy until disconnect.
 * onStartCommand tears down any old session and starts a connect thread that checks license and
 * plan state and builds a gate pool. The pool is either one paid gate, possibly backed by a local
 * Xray core, or public lists with preferred gates pushed to the front. bindNextGate probes
 * candidates and hands the winner to applyGate, which reports CONNECTED only after a page test
 * passes; then a watchdog thread probes the live endpoint every cycle and calls rotateAndRetest on
 * repeated failure or slowness, while a sampler thread publishes traffic each second. connectGen
 * and sessionAlive are shared by every thread, and a thread whose captured generation is no longer
 * current returns early at several checkpoints.
 */
package com.telnefen.vpnpro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * VPN-Pro connect flow (public pool + optional planned direct gate):
 *  • FOUND / ROTATE: probe a gate, bind it and confirm a page loads through it
 *  • Watchdog: path health + slow-gate rotation (latency / speed drop)
 *  • TUN + Hev/bridge engine; switches statuses live on screen
 */
class VpnProVpnService : VpnService() {

    /**
     * Intent actions and extras form the contract with callers and receivers; status broadcasts
     * put their text under the literal extra key "msg" in emit, not under any constant here.
     */
    companion object {
        const val ACTION_CONNECT = "com.telnefen.vpnpro.CONNECT"
        const val ACTION_DISCONNECT = "com.telnefen.vpnpro.DISCONNECT"
        const val EXTRA_COUNTRY = "country"
        const val EXTRA_MODE = "mode"
        const val BROADCAST = "com.telnefen.vpnpro.STATUS"
        const val BROADCAST_TELEMETRY = "com.telnefen.vpnpro.TELEMETRY"
        const val EXTRA_PING = "ping"
        const val EXTRA_JITTER = "jitter"
        const val EXTRA_SPEED = "speed"
        const val EXTRA_UPLOAD = "upload"
        const val EXTRA_DOWNLOAD = "download"
        const val EXTRA_SEND = "send"
        const val EXTRA_RECV = "recv"

        /**
         * HEALTH_MS is the watchdog's sleep between cycles. FAIL_BEFORE_ROTATE only appears as the
         * denominator in the path-fail warning; the real threshold is computed each cycle as need
         * (1 or 2).
         */
        private const val HEALTH_MS = 8000L
        private const val FAIL_BEFORE_ROTATE = 2

        /** Slow-gate detection (auto traffic: ping / speed while online) */
        private const val SLOW_PING_MS = 2200L
        /**
         * Example of the speed rule: a peak of 100_000 B/s gives a floor of 12_000 (ratio 0.12). A
         * last reading of 7_000 is below both that floor and 8_000, so it counts as slow; 10_000
         * is below the floor but not below 8_000, so it does not. A session whose peak never
         * reached 40_000 is never slow by speed, only by ping.
         */
        private const val MIN_PEAK_BPS = 40_000.0
        private const val SPEED_FLOOR_RATIO = 0.12
        private const val ABS_SLOW_BPS = 8_000.0
        /**
         * Counts consecutive healthy-but-slow watchdog cycles; any cycle that is not slow resets
         * the streak to zero.
         */
        private const val SLOW_BEFORE_ROTATE = 2
    }

    /**
     * The established TUN descriptor. closeTunOnly closes and nulls it, and the traffic sampler
     * keeps looping only while it is non-null.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Set only for gates whose protocol does not start with "socks"; it turns them into a local
     * SOCKS port for the engine.
     */
    private var bridge: HttpConnectSocksBridge? = null
    /**
     * Assigned at the start of applyGate, before the page test, and cleared by stopTunnel. The
     * watchdog reads its source to choose the plan-path branch.
     */
    private var currentGate: Gate? = null
    /**
     * An empty string when the connect intent carries no country; it is passed unchanged to
     * GateProber.rotate.
     */
    private var countryFilter: String = ""
    /** Selected connection mode (free, gaming, download, emergency). */
    private var activeMode: String = "free"
    /** Time the current connect attempt started. */
    internal var connectStartedAt: Long = 0L
    /** Loaded pool for rotations without re-fetch */
    internal var gatePool: List<Gate> = emptyList()
    /** ip:port of gates already tried in this cycle. */
    internal val tried: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /**
     * Cleared by disconnect, by every failure exit and by stopTunnel; bindNextGate returns false
     * at once while it is false, which also ends the hard-retry loops.
     */
    private val sessionAlive = AtomicBoolean(false)
    private val watchdogRunning = AtomicBoolean(false)
    /**
     * Interrupted when a new connect starts, and joined by the next connect thread before it
     * starts a watchdog, so at most one watchdog loop runs at a time.
     */
    @Volatile private var watchdogThread: Thread? = null
    /**
     * Guards startTrafficSampler so that only one sampler thread runs; the sampler clears it in
     * its finally block.
     */
    private val trafficRunning = AtomicBoolean(false)
    /** Last measured ping/jitter during the session (ms). */
    internal var lastPingMs = 0L
    /**
     * lastPingMs and lastJitterMs are shown as "-- ms" while they are 0. applyGate seeds them, and
     * later telemetry probes overwrite them only with positive results.
     */
    internal var lastJitterMs = 0L

    /**
     * sessionTx0/sessionRx0 are counter baselines for session totals. The lastSample values hold
     * the previous tick, from which per-second rates are derived.
     */
    private var sessionTx0 = 0L
    private var sessionRx0 = 0L
    private var lastSampleTx = 0L
    private var lastSampleRx = 0L
    private var lastSampleAt = 0L

    /** Session peak receive rate (bytes/sec) — used for slow-gate detection */
    @Volatile private var peakDownBps = 0.0
    @Volatile private var lastDownBps = 0.0
    @Volatile private var slowStreak = 0
    /**
     * Bumped by every start command, connect or disconnect. Threads capture the value and stop
     * acting once it no longer matches.
     */
    private val connectGen = AtomicInteger(0)

    /** SOCKS endpoint hev uses for the active gate. */
    private var liveSocksHost = ""
    /**
     * liveSocksHost and liveSocksPort are set only after the engine has started; the watchdog
     * treats a blank host or port 0 as a failed probe.
     */
    private var liveSocksPort = 0

    /**
     * A null intent, such as a sticky restart by the system, is treated as a connect request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: ACTION_CONNECT
        if (action == ACTION_DISCONNECT) {
            // Bumping the generation first makes any running connect thread or watchdog see a
            // mismatch and quit instead of acting on the torn-down session.
            connectGen.incrementAndGet()
            sessionAlive.set(false)
            stopTunnel()
            VpnScheduler.clearDuration(this)
            emit("SESSION — Disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Always fail/stop the old session first. Repeated taps must not stack
        // multiple sockets, watchdogs or TUN descriptors.
        val gen = connectGen.incrementAndGet()
        sessionAlive.set(false)
        stopTunnel()
        // The interrupt wakes the old watchdog out of its sleep, and its InterruptedException
        // handler ends the loop.
        watchdogThread?.interrupt()
        countryFilter = intent?.getStringExtra(EXTRA_COUNTRY).orEmpty()
        val mode = intent?.getStringExtra(EXTRA_MODE) ?: "free"
        activeMode = mode
        // Only picks the display text; any mode other than the three named ones, including "free",
        // shows as Free Public.
        val modeLabel = when (mode) {
            "gaming" -> "Gaming VIP"
            "download" -> "Download VIP"
            "emergency" -> "Emergency Shield"
            else -> "Free Public"
        }
        // The service is promoted to foreground at once, before the slow connect work runs on the
        // thread below.
        startForeground(1, notify("NERD_V — connecting ($modeLabel)…"))

        thread(name = "vpn-pro-connect-$gen") {
            // If another start command arrives during this pause, the generation check right after
            // it makes this thread return without doing any work.
            try { Thread.sleep(450) } catch (_: Exception) {}

            try {
                if (gen != connectGen.get()) return@thread
                connectStartedAt = System.currentTimeMillis()
                sessionAlive.set(true)
                tried.clear()

                // Every early exit below follows one pattern: report FAILED, clear sessionAlive,
                // and stop the service only if this is still the current generation, so a newer
                // connect is never stopped by an older thread.
                if (!NativeTunnel.loaded) {
                    emit("FAILED — tunnel engine missing")
                    sessionAlive.set(false)
                    if (gen == connectGen.get()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                    return@thread
                }

                LicenseStore.connectBlockReason(this)?.let { reason ->
                    emit("FAILED — $reason")
                    sessionAlive.set(false)
                    if (gen == connectGen.get()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                    return@thread
                }

                emit("PLAN - checking 30 day plan")
                // Refresh errors are swallowed, and the connect continues with whatever plan state
                // is already stored.
                try { ServerPlan.refresh(this) } catch (_: Exception) {}
                // Stops any core left over from an earlier session before the paid or free path is
                // chosen.
                XrayCoreRunner.stop()

                // The config is fetched only for an active subscription when nothing is saved or
                // when a server-provided config is stale. A failed fetch is fatal only when
                // nothing is saved at all, so a stale saved config is still used.
                if (LicenseStore.hasActiveSubscription(this) &&
                    (V2RayConfigStore.load(this) == null || (V2RayConfigStore.isServerProvided(this) && ServerPlan.v2rayStale(this)))
                ) {
                    emit("V2RAY - checking plan config from config-host.example")
                    val fetched = try { ServerPlan.fetchV2ray(this) } catch (_: Exception) { false }
                    if (!fetched && V2RayConfigStore.load(this) == null) {
                        val note = ServerPlan.v2rayNote(this)
                        emit("FAILED - V2Ray plan config unavailable" + if (note.isNotBlank()) ": $note" else "")
                        sessionAlive.set(false)
                        if (gen == connectGen.get()) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        return@thread
                    }
                }

                // Paid path: a full V2Ray link must start local Xray first.
                // Never try to send vless/vmess straight through hev-socks5-tunnel.
                val paidXray = LicenseStore.paidXrayGate(this)
                val paidGate = if (paidXray != null) null else LicenseStore.paidSocksGate(this)
                // An Xray gate takes priority, and the plain SOCKS paid gate is looked up only
                // when there is none. A subscriber with neither gets a hard failure and never
                // falls back to the public pool.
                val paidOnly = (paidXray != null) || (paidGate != null)
                val paidReady = LicenseStore.hasActiveSubscription(this)
                if (paidReady && !paidOnly) {
                    val note = ServerPlan.v2rayNote(this)
                    emit("FAILED - paid plan is on but V2Ray link is not ready" + if (note.isNotBlank()) ": $note" else "")
                    sessionAlive.set(false)
                    if (gen == connectGen.get()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                    return@thread
                }

                // On the paid path both public sources stay empty, so the pool can only hold the
                // paid gate.
                val curated = if (paidReady) emptyList() else GateBank.getCuratedGatesForMode(activeMode)
                val live = if (paidReady) emptyList() else SourceRefresh.loadCached(this)
                var pool: List<Gate>
                if (paidXray != null) {
                    val cfg = V2RayConfigStore.load(this)
                    val json = cfg?.let { V2RayShare.xrayJson(it.raw) }
                    if (json == null) {
                        emit("FAILED - V2Ray config could not build Xray JSON")
                        sessionAlive.set(false)
                        if (gen == connectGen.get()) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        return@thread
                    }
                    emit("V2RAY - starting Xray core (${paidXray.country}) on :10809")
                    // Starting the core must succeed before the pool is set, because the engine
                    // will point at the core's local port.
                    val ready = XrayCoreRunner.start(this, json)
                    if (!ready) {
                        emit("FAILED - Xray core did not open local SOCKS")
                        sessionAlive.set(false)
                        if (gen == connectGen.get()) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        return@thread
                    }
                    emit("V2RAY - Xray ready, hev will use 127.0.0.1:10809")
                    pool = listOf(paidXray)
                } else if (paidGate != null) {
                    emit("V2RAY - paid ${paidGate.protocol} ${paidGate.ipPort}")
                    pool = listOf(paidGate)
                } else {
                    // The concatenation order is cached live list, then curated gates for the
                    // mode, then the stored snapshot; duplicates are not removed here.
                    pool = (if (paidReady) emptyList() else (live + curated + GateBank.loadSnapshot(this)))
                }

                if (!paidReady) {
                    // Each preferred source is put in front of the pool, so the
                    // final order is: green gate, shield gates, mode memory, rest.
                    ModeGateMemory.lastGood(this, activeMode)?.let { memory ->
                        pool = listOf(memory) + pool
                        emit("MODE MEMORY - prefer ${memory.ipPort} for $modeLabel")
                    }
                    // Besides putting the shield gates first, this turns on hard connection, which
                    // enables the retry loop below and the curated fallback in bindNextGate.
                    if (GiftUnlockStore.isSystemBreakUnlocked(this)) {
                        val shield = GateBank.getCuratedGatesForMode("emergency")
                        pool = shield + pool
                        emit("SYSTEM BREAK - shield gates first")
                        try { VpnStateTracker.hardConnectionEnabled = true } catch (_: Exception) {}
                    }
                    GreenProxyEngine.preferredGate(this)?.let { preferred ->
                        pool = listOf(preferred) + pool
                        emit("GREEN GATE - prefer ${preferred.ipPort}")
                        try { DailyTaskEngine.completeByAction(this, "green") } catch (_: Exception) {}
                    }

                    val total = pool.size
                    val source = if (LicenseStore.hasActiveSubscription(this)) "plan" else "trial"
                    emit("FOUND - $source pool=$total live=${live.size} mode=$modeLabel")
                }

                // The list is fetched synchronously on this thread, and its result goes ahead of
                // everything, including the green gate.
                val fresh = if (!paidReady && SourceRefresh.isStale(this)) {
                    emit("DAILY SERVER UPDATE — fetching public lists…")
                    SourceRefresh.fetch(this, force = true)
                } else emptyList()
                if (fresh.isNotEmpty()) {
                    pool = fresh + pool
                    emit("SERVERS UPDATED — ${fresh.size} live gates")
                }
                // Checked before gatePool is published, so a superseded thread cannot replace the
                // newer session's pool.
                if (gen != connectGen.get()) return@thread
                gatePool = pool

                var ok = bindNextGate(initial = true)
                // Hard connection: keep retrying while it is enabled
                var hardAttempt = 0
                // Each round clears tried so that every gate is eligible again. The pause is 1500
                // ms for attempts 1–7 and 4000 ms from the 8th on. The loop never runs on the paid
                // path and ends on a generation change, a session stop, or hard connection being
                // switched off.
                while (!ok && !paidReady && sessionAlive.get() && gen == connectGen.get() && VpnStateTracker.hardConnectionEnabled) {
                    hardAttempt++
                    emit("HARD CONNECTION — keep trying ($hardAttempt)")
                    ErrorArchive.append(this, "HARD retry $hardAttempt")
                    tried.clear()
                    val pause = if (hardAttempt < 8) 1500L else 4000L
                    try { Thread.sleep(pause) } catch (_: Exception) {}
                    if (gen != connectGen.get()) return@thread
                    ok = bindNextGate(initial = true)
                }
                if (!ok) {
                    emit(if (paidOnly) "FAILED - paid V2Ray did not pass the page test" else "FAILED — all gates busy / retry")
                    sessionAlive.set(false)
                    stopTunnel()
                    if (gen == connectGen.get()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                    return@thread
                }

                // The last session's watchdog ends before this one starts.
                watchdogThread?.join()
                // If a newer connect arrived during the join, the tunnel built here is torn down
                // and no watchdog is started.
                if (gen != connectGen.get()) {
                    stopTunnel()
                    return@thread
                }
                startWatchdog()
            } catch (e: Exception) {
                // A superseded thread exits silently, so it does not report a failure over the
                // newer session's status.
                if (gen != connectGen.get()) return@thread
                emit("FAILED — ${e.message}")
                sessionAlive.set(false)
                stopTunnel()
                stopSelf()
            }
        }
        // Sticky restarts come back with a null intent, which the first line maps to a connect.
        return START_STICKY
    }

    /** Bind TUN + engine to the next gate in pool (or open bridge) */
    internal fun bindNextGate(initial: Boolean): Boolean {
        if (!sessionAlive.get()) return false
        // Before any TUN exists there is nothing to escape, so probes run unprotected. Once a TUN
        // is up, probe sockets are protected so they bypass the VPN instead of looping through it.
        val protectFn: ((java.net.Socket) -> Unit)? = tun?.let { { s: java.net.Socket -> try { protect(s) } catch (_: Exception) {} } }
        val paidXrayNow = gatePool.firstOrNull { it.source == "xray" || it.source == "v2ray" }
        // If the decoded V2Ray Xray(JSON) gate is current, keep the local core
        // alive — otherwise the local SOCKS port (127.0.0.1:10809) disappears.
        if (paidXrayNow?.source == "xray" && !XrayCoreRunner.isRunning()) ensureXrayUp()
        var found: Gate? = null
        if (paidXrayNow != null && gatePool.all { it.source == "xray" || it.source == "v2ray" }) {
            // On the initial bind a gate already tried is skipped. On rotation (initial false) the
            // gate is probed again even though applyGate marked it tried, since the paid path has
            // only this one gate.
            if ((!initial || paidXrayNow.ipPort !in tried) && GateProber.probe(paidXrayNow, 4000, protectFn)) found = paidXrayNow
        } else {
            GreenProxyEngine.preferredGate(this)?.let { preferred ->
                if (preferred.ipPort !in tried && GateProber.probe(preferred, 2500, protectFn)) found = preferred
            }
        }
        if (found == null) {
            // No paid gate: rotate through the loaded pool.
            if (paidXrayNow == null) found = GateProber.rotate(gatePool, countryFilter, activeMode, 32, tried.toSet(), protectFn)
        }
        if (found == null && paidXrayNow == null) {
            // The second pass runs only if something was tried. It ignores all exclusions, so
            // gates that failed earlier in this cycle get another chance.
            if (tried.isNotEmpty()) {
                emit("STEP — pool cycle · rotating hard connection…")
                tried.clear()
                found = GateProber.rotate(gatePool, countryFilter, activeMode, 32, emptySet(), protectFn)
            }
        }
        if (found == null && paidXrayNow == null && VpnStateTracker.hardConnectionEnabled) {
            val curated = GateBank.getCuratedGatesForMode(activeMode)
            // Curated gates that fail the 2800 ms probe are added to tried so a later pass in the
            // same cycle skips them.
            for (g in curated) {
                if (g.ipPort in tried) continue
                if (GateProber.probe(g, 2800, protectFn)) { found = g; break }
                tried.add(g.ipPort)
            }
        }
        val live = found ?: return false
        return applyGate(live, initial)
    }

    /**
     * The gate is marked tried before anything can fail, so a gate that fails the page test is
     * skipped on the next rotation.
     */
    private fun applyGate(live: Gate, initial: Boolean): Boolean {
        tried.add(live.ipPort)
        currentGate = live
        emit("${if (initial) "FOUND — live " else "ROTATE — "}${live.protocol} ${live.ipPort}")

        // ipPort must be "host:port". A missing or non-numeric port throws here, and the exception
        // is reported by the connect thread's catch or the watchdog's catch.
        val parts = live.ipPort.split(":")
        val ip = parts[0]
        val port = parts[1].toInt()

        // The old engine, bridge and TUN are released before the new ones are built, so only one
        // TUN descriptor and one engine are live at a time.
        NativeTunnel.stop()
        bridge?.stop()
        bridge = null
        closeTunOnly()

        val socksHost: String
        val socksPort: Int
        // SOCKS gates are handed to the engine directly. Any other protocol goes through a local
        // bridge asked for port 10808, and the port it actually listens on is read back from
        // listenPort.
        if (live.protocol.startsWith("socks")) {
            socksHost = ip; socksPort = port
        } else {
            bridge = HttpConnectSocksBridge(ip, port, 10808) { s -> protect(s) }.also { it.start() }
            socksHost = "127.0.0.1"; socksPort = bridge!!.listenPort
        }

        val builder = Builder()
            .setSession("NERD_V")
            .setMtu(1500)
            .addAddress("198.18.0.1", 24)
            .addRoute("0.0.0.0", 0)
            .addRoute("100.64.0.0", 10)
            .addDnsServer("198.18.0.2")
        // A device that rejects the IPv6 address or route still gets an IPv4-only tunnel.
        try {
            builder.addAddress("fdfe:dcba:9876::1", 126)
            builder.addRoute("::", 0)
        } catch (_: Exception) { /* IPv6 optional */ }
        builder.setBlocking(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        // Always bypass our own package so control sockets + engine stay direct
        try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}
        // Counts only packages the builder accepted; a package it rejects, such as one no longer
        // installed, throws and is skipped.
        var bypassed = 0
        for (pkg in SplitTunnelManager.getExcludedPackages(this)) {
            try { builder.addDisallowedApplication(pkg); bypassed++ } catch (_: Exception) {}
        }
        if (bypassed > 0) emit("SPLIT — $bypassed apps bypassed (direct route)")

        // establish() returns null when the app does not hold VPN permission; only the bridge
        // needs releasing then, because the engine was not started yet.
        tun = builder.establish()
        if (tun == null) {
            emit("FAILED — VPN permission denied")
            bridge?.stop(); bridge = null
            return false
        }

        // The engine reads its SOCKS target from a config file written to the cache directory,
        // then runs on the new TUN fd.
        val cfg = File(cacheDir, "hev.yml")
        NativeTunnel.writeHevConfig(cfg, socksHost, socksPort)
        val started = NativeTunnel.start(cfg, tun!!.fd)
        if (!started) {
            emit("FAILED — tunnel start failed · restoring internet")
            NativeTunnel.stop()
            bridge?.stop(); bridge = null
            closeTunOnly()
            return false
        }
        // Recorded only after the engine starts, so the watchdog never probes an endpoint that has
        // no engine behind it.
        liveSocksHost = socksHost
        liveSocksPort = socksPort

        // Real confirm before we report CONNECTED (never trust handshake alone).
        try { Thread.sleep(400) } catch (_: Exception) {}
        // Xray gates get 15 s for both tests; other gates get 8 s, then 9 s on the recheck.
        val usingXray = live.source == "xray"
        emit("TEST - checking this gate really carries a page")
        var test = ConnectionHealthTester.probeViaSocks(socksHost, socksPort, timeoutMs = if (usingXray) 15_000 else 8_000)
        // The first probe right after binding can fail on a cold path;
        // give it a short warm-up and recheck once before dropping it.
        if (!test.ok) {
            emit("TEST SOFT - ${test.detail} - recheck once")
            try { Thread.sleep(if (usingXray) 1200L else 600L) } catch (_: Exception) {}
            test = ConnectionHealthTester.probeViaSocks(socksHost, socksPort, timeoutMs = if (usingXray) 15_000 else 9_000)
        }
        // On failure everything built here is torn down, but sessionAlive stays set, so the caller
        // can move on to the next gate.
        if (!test.ok) {
            emit("TEST FAIL - ${test.detail} - will change server")
            NativeTunnel.stop()
            bridge?.stop(); bridge = null
            closeTunOnly()
            return false
        }

        emit("TEST OK - ${test.detail}${if (test.latencyMs >= 0) " - ${test.latencyMs}ms" else ""}")
        emit("CONNECTED — ${live.ipPort}")
        // The gate is remembered for this mode only after the page test passes, and later connects
        // put it at the front of the pool.
        currentGate?.let { ModeGateMemory.remember(this, activeMode, it) }
        startForeground(1, notify("NERD_V — ${live.ipPort}"))
        // Prefers the measured test latency, then the gate's listed ping, then 0, which is shown
        // as "-- ms". Jitter starts at 1 until measureJitter reports a value.
        val rippleLat = if (test.latencyMs > 0) test.latencyMs
            else if (live.pingMs > 0) live.pingMs.toLong() else 0L
        lastPingMs = rippleLat
        lastJitterMs = 1L
        // Live speedometer (UID bytes + 1s sampler) + one telemetry probe for sparkline
        beginTrafficSession()
        startTrafficSampler()
        measureAndBroadcastTelemetry(ip, port)
        return true
    }

    // ── Live speedometer: UID byte deltas sampled every second ─────────────
    // TrafficStats.getUid* can return -1 on some devices; we guard
    // and fall back. Emits telemetry every tick.

    private fun beginTrafficSession() {
        // Baselines come from this app's UID counters. If either returns a negative value, both
        // fall back to device-wide totals, and negatives are then clamped to 0.
        val uid = android.os.Process.myUid()
        var tx = TrafficStats.getUidTxBytes(uid)
        var rx = TrafficStats.getUidRxBytes(uid)
        if (tx < 0 || rx < 0) {
            tx = TrafficStats.getTotalTxBytes()
            rx = TrafficStats.getTotalRxBytes()
        }
        sessionTx0 = maxOf(0L, tx)
        sessionRx0 = maxOf(0L, rx)
        lastSampleTx = sessionTx0
        lastSampleRx = sessionRx0
        lastSampleAt = SystemClock.elapsedRealtime()
        publishTraffic(upBps = 0.0, downBps = 0.0, sessionSend = 0L, sessionRecv = 0L)
    }

    private fun startTrafficSampler() {
        // After a rotation an existing sampler keeps running. A sampler that saw tun briefly null
        // during applyGate has ended, and the next successful applyGate starts a new one.
        if (!trafficRunning.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "vpn-traffic-sampler") {
            try {
                while (sessionAlive.get() && tun != null) {
                    Thread.sleep(1000)
                    if (!sessionAlive.get()) break
                    sampleTrafficOnce()
                }
            } catch (_: Exception) {
                // engine stopped / VPN gone — stop quietly
            } finally {
                trafficRunning.set(false)
            }
        }
    }

    /**
     * Rates divide byte deltas by elapsed seconds, with at least 1 ms elapsed. Example: rx grew by
     * 250_000 bytes over 1000 ms, so downBps = 250_000. Negative deltas, for example after a
     * counter reset or a switch between UID and device counters, count as 0.
     */
    private fun sampleTrafficOnce() {
        val uid = android.os.Process.myUid()
        var tx = TrafficStats.getUidTxBytes(uid)
        var rx = TrafficStats.getUidRxBytes(uid)
        if (tx < 0 || rx < 0) {
            tx = TrafficStats.getTotalTxBytes()
            rx = TrafficStats.getTotalRxBytes()
        }
        if (tx < 0 || rx < 0) return

        val now = SystemClock.elapsedRealtime()
        val dt = ((now - lastSampleAt).coerceAtLeast(1L)) / 1000.0
        val dTx = (tx - lastSampleTx).coerceAtLeast(0L)
        val dRx = (rx - lastSampleRx).coerceAtLeast(0L)
        lastSampleTx = tx
        lastSampleRx = rx
        lastSampleAt = now

        val sentTotal = (tx - sessionTx0).coerceAtLeast(0L)
        val recvTotal = (rx - sessionRx0).coerceAtLeast(0L)
        val upBps = dTx / dt
        val downBps = dRx / dt
        lastDownBps = downBps
        if (downBps > peakDownBps) peakDownBps = downBps
        // The ledger receives the combined up and down delta each tick, not the running total.
        UsageLedger.addBytes(this, dTx + dRx)

        publishTraffic(upBps, downBps, sentTotal, recvTotal)
    }

    /**
     * Updates the shared tracker and sends the same values as a broadcast limited to this app's
     * own package.
     */
    private fun publishTraffic(upBps: Double, downBps: Double, sessionSend: Long, sessionRecv: Long) {
        val upStr = VpnStateTracker.formatRate(upBps)
        val downStr = VpnStateTracker.formatRate(downBps)
        val sendStr = VpnStateTracker.formatBytes(sessionSend)
        val recvStr = VpnStateTracker.formatBytes(sessionRecv)

        VpnStateTracker.updateTraffic(lastPingMs, lastJitterMs, upStr, downStr, sendStr, recvStr)

        val intent = Intent(BROADCAST_TELEMETRY).apply {
            setPackage(packageName)
            putExtra(EXTRA_PING, if (lastPingMs > 0) "$lastPingMs ms" else "-- ms")
            putExtra(EXTRA_JITTER, if (lastJitterMs > 0) "$lastJitterMs ms" else "-- ms")
            // Speed mirrors the download rate
            putExtra(EXTRA_SPEED, downStr)
            putExtra(EXTRA_UPLOAD, upStr)
            putExtra(EXTRA_DOWNLOAD, downStr)
            putExtra(EXTRA_SEND, sendStr)
            putExtra(EXTRA_RECV, recvStr)
        }
        sendBroadcast(intent)
    }

    /**
     * Runs off-thread against the gate's own host and port with the argument 3. Only positive
     * results overwrite the stored ping and jitter, so a failed measurement keeps the previous
     * values.
     */
    private fun measureAndBroadcastTelemetry(host: String, port: Int) {
        thread(name = "telemetry-probe") {
            try {
                val protectFn: (java.net.Socket) -> Unit = { s -> protect(s) }
                val (ping, jitter) = GateProber.measureJitter(host, port, 3, protectFn)
                if (ping > 0) lastPingMs = ping
                if (jitter > 0) lastJitterMs = jitter
                // One immediate tick so ripples show latency even before the 1s loop
                sampleTrafficOnce()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Only one watchdog runs, enforced by the flag; it captures the current generation and stops
     * once that changes. Each cycle takes one of three branches: Xray gates get a health probe
     * with core restart, a stopped engine leads to rotation after two cycles, and otherwise a page
     * probe drives failure and slowness rotation.
     */
    internal fun startWatchdog() {
        if (!watchdogRunning.compareAndSet(false, true)) return
        val gen = connectGen.get()
        watchdogThread = thread(isDaemon = true, name = "vpn-gate-watchdog") {
            var fails = 0
            val protectFn: ((java.net.Socket) -> Unit) = { s -> try { protect(s) } catch (_: Exception) {} }
            try {
                while (sessionAlive.get() && gen == connectGen.get()) {
                    Thread.sleep(HEALTH_MS)
                    if (!sessionAlive.get() || gen != connectGen.get()) break

                    // No rotation happens on this branch. Three failed probes in a row restart the
                    // core and rebind the same gate, and fails resets before each restart attempt.
                    val isXray = currentGate?.source == "xray"
                    if (isXray) {
                        if (!XrayCoreRunner.isRunning() && !ensureXrayUp()) {
                            emit("FAILED - Xray core stopped")
                            sessionAlive.set(false)
                            stopTunnel()
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            break
                        }
                        // Plan path: never rotate blindly — health canary only
                        val ok = if (liveSocksHost.isNotBlank() && liveSocksPort > 0)
                            ConnectionHealthTester.probeViaSocks(liveSocksHost, liveSocksPort, timeoutMs = 12000).ok
                        else false
                        if (ok) { fails = 0 }
                        else {
                            fails++
                            if (fails >= 3) {
                                fails = 0
                                emit("WARN - plan path failed, starting Xray again")
                                XrayCoreRunner.stop()
                                if (ensureXrayUp() && bindNextGate(initial = false)) {
                                    emit("CONNECTED — ${currentGate?.ipPort ?: "plan"}")
                                } else {
                                    emit("FAILED - paid V2Ray did not pass the page test")
                                    sessionAlive.set(false)
                                    stopTunnel()
                                    stopForeground(STOP_FOREGROUND_REMOVE)
                                    stopSelf()
                                    break
                                }
                            }
                        }
                        continue
                    }

                    // Counts only when the native library is loaded and the engine reports not
                    // running; two such cycles in a row trigger a rotation.
                    if (!NativeTunnel.isRunning() && NativeTunnel.loaded) {
                        fails++
                        emit("WARN - tunnel engine stalled ($fails/2)")
                        if (fails < 2) continue
                        fails = 0
                        if (!rotateAndRetest("tunnel stopped")) break
                        continue
                    }

                    // A missing endpoint is treated as a failed probe, with detail "no gate".
                    val health = if (liveSocksHost.isNotBlank() && liveSocksPort > 0) {
                        ConnectionHealthTester.probeViaSocks(liveSocksHost, liveSocksPort, timeoutMs = 6500)
                    } else ConnectionHealthTester.Result(false, "no gate", -1L)
                    if (health.ok) {
                        fails = 0
                        // Live telemetry refresh each watchdog cycle (~8s)
                        currentGate?.let { g ->
                            val parts = g.ipPort.split(":")
                            if (parts.size == 2) {
                                // Telemetry is re-measured on every healthy cycle; an unparsable
                                // port falls back to 80.
                                measureAndBroadcastTelemetry(parts[0], parts[1].toIntOrNull() ?: 80)
                            }
                        }
                        // Slow-gate auto-rotate (ping or speed).
                        val pingBad = lastPingMs >= SLOW_PING_MS
                        val speedBad = peakDownBps >= MIN_PEAK_BPS &&
                            (lastDownBps < peakDownBps * SPEED_FLOOR_RATIO) &&
                            lastDownBps < ABS_SLOW_BPS
                        if (pingBad || speedBad) {
                            slowStreak++
                            emit("WARN - slow gate ($slowStreak/$SLOW_BEFORE_ROTATE)" +
                                (if (pingBad) " ping=${lastPingMs}ms" else "") +
                                (if (speedBad) " down=${lastDownBps.toLong()}B/s" else ""))
                            if (slowStreak >= SLOW_BEFORE_ROTATE) {
                                slowStreak = 0
                                // The peak is reset so that the next gate's speed is judged
                                // against its own traffic, not the old gate's peak.
                                peakDownBps = 0.0
                                if (!rotateAndRetest("slow speed / high ping")) break
                            }
                        } else {
                            slowStreak = 0
                        }
                    } else {
                        // Check whether the gate itself still answers.
                        val cur = currentGate
                        // A second, direct check of the gate itself; its result only changes how
                        // many failures are tolerated.
                        val pathBad = cur != null && !GateProber.softAlive(cur, 2500, protectFn)
                        fails++
                        emit("WARN — path fail ($fails/$FAIL_BEFORE_ROTATE) · ${health.detail}" + if (pathBad) " · gate soft-dead" else "")
                        // With auto-heal off, allow one more failure unless the gate is dead
                        val need = if (AppSettingsStore.autoHealOn(this) || pathBad) 1 else 2
                        if (fails < need) continue
                        fails = 0
                        // A false result means rotateAndRetest has already torn the session down,
                        // so the loop ends.
                        if (!rotateAndRetest(health.detail)) break
                    }
                }
            } catch (_: InterruptedException) {
                // stopped
            } catch (e: Exception) {
                emit("FAILED — watchdog ${e.message}")
            } finally {
                // The flag is cleared on every exit path so that a later startWatchdog can run.
                watchdogRunning.set(false)
            }
        }
    }

    /** Restarts the local Xray core from the saved V2Ray config. */
    private fun ensureXrayUp(): Boolean {
        // Returns false without touching the core when no config is saved or no Xray JSON can be
        // built from it.
        val cfg = V2RayConfigStore.load(this) ?: return false
        val json = V2RayShare.xrayJson(cfg.raw) ?: return false
        return XrayCoreRunner.start(this, json)
    }

    /** Silent-ish rotate + verify; tears tunnel on full exhaustion */
    private fun rotateAndRetest(reason: String): Boolean {
        // Free sessions rotate through the pool. Subscribed or Xray sessions take the else branch,
        // which restarts the core and rebinds. Either path tears the session down and returns
        // false when nothing passes.
        if (!LicenseStore.hasActiveSubscription(this) && currentGate?.source != "xray") {
            emit("DROP — $reason · auto-changing server…")
            startForeground(1, notify("NERD_V — rotating…"))
            if (bindNextGate(initial = false)) {
                emit("ROTATE OK — new server passed TEST")
                return true
            }
            // Exhausted first pool: keep fighting while hard-connection is on
            if (VpnStateTracker.hardConnectionEnabled && sessionAlive.get()) {
                // This loop ends only when a bind passes or sessionAlive is cleared, for example
                // by a disconnect or a new connect. The pause is 1200 ms for tries 1–5 and 3500 ms
                // after that.
                var n = 0
                while (sessionAlive.get()) {
                    n++
                    emit("HARD CONNECTION — Instant failover reconnecting… ($n)")
                    ErrorArchive.append(this, "HARD failover $n · $reason")
                    tried.clear()
                    val pause = if (n < 6) 1200L else 3500L
                    try { Thread.sleep(pause) } catch (_: Exception) {}
                    if (bindNextGate(initial = false)) {
                        emit("ROTATE OK — hard reconnect passed TEST")
                        return true
                    }
                }
            }
            emit("FAILED — no live gate left · internet restored")
            sessionAlive.set(false)
            stopTunnel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return false
        } else if (ensureXrayUp() && bindNextGate(initial = false)) {
            emit("CONNECTED — ${currentGate?.ipPort ?: "plan"}")
            return true
        }
        emit("FAILED - paid V2Ray did not pass the page test")
        sessionAlive.set(false)
        stopTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return false
    }

    /**
     * Routing depends on the message prefix: FAILED, WARN, DROP and HARD go to the error archive,
     * and CONNECTED or ROTATE OK arm the duration timer. Changing message wording changes that
     * behavior.
     */
    internal fun emit(msg: String) {
        VpnStateTracker.updateStatus(msg)
        if (msg.startsWith("FAILED") || msg.startsWith("WARN") || msg.startsWith("DROP") || msg.startsWith("HARD")) {
            ErrorArchive.append(this, msg)
        }
        // Confirmed tunnel → arm the session duration timer
        if (msg.startsWith("CONNECTED") || msg.startsWith("ROTATE OK")) {
            VpnScheduler.armDurationIfConnected(this)
        }
        // The broadcast is limited to this app's own package.
        val i = Intent(BROADCAST).apply { setPackage(packageName); putExtra("msg", msg) }
        sendBroadcast(i)
    }

    override fun onDestroy() {
        // Covers the system destroying the service without a disconnect intent.
        sessionAlive.set(false)
        stopTunnel()
        VpnStateTracker.updateStatus("SESSION — Disconnected")
        super.onDestroy()
    }

    /**
     * Closes only the descriptor; the engine and bridge keep running, so callers stop those
     * themselves.
     */
    private fun closeTunOnly() {
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    /**
     * Full teardown, including the Xray core and sessionAlive, used by disconnect, new connects
     * and every failure path.
     */
    internal fun stopTunnel() {
        sessionAlive.set(false)
        NativeTunnel.stop()
        bridge?.stop(); bridge = null
        XrayCoreRunner.stop()
        currentGate = null
        closeTunOnly()
    }

    /**
     * All calls post under the same channel and the same foreground id 1, so each status replaces
     * the ongoing notification; creating a channel whose id already exists does not add a second
     * one.
     */
    private fun notify(text: String): Notification {
        val ch = "persian_vpn"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(ch, "NERD_V", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, ch)
            .setContentTitle("NERD_V").setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_notify).setOngoing(true).build()
    }
}
