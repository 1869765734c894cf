/*
 * Drives VPN connect and disconnect, the console's scan, ping and gate commands, the gate prober,
 * split tunnelling and the connect schedule under Robolectric, with HostVpnInterface as a shadow
 * that records the disallowed apps. Before each test, the VPN consent check answers granted and
 * the gate's host:port is read from the stub server, so tests can scan, probe or connect to it.
 * Robolectric only records started services, so each test takes the Intent the app sent and
 * delivers it with buildService and startCommand. idleUntil advances the main looper in 50 ms
 * steps and just returns at its deadline, leaving the assertions after it to report a timeout.
 */
package com.telnefen.vpnpro

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostVpnInterface::class])
class VpnTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** host:port of the stand-in gate (stubs/server/handlers_vpn.py). */
    private lateinit var gate: String

    @Before
    fun start() {
        // The user has granted the app VPN consent.
        ShadowVpnService.setPrepareResult(null)
        StubServer.ensure()
        // The response body is the gate as host:port, which the tests split at the colon.
        gate = (URL("http://stub.server/vpn-gate").openConnection() as HttpURLConnection).inputStream.bufferedReader().use { it.readText() }
    }

    private fun idleUntil(ms: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor also advances the looper clock, so posts delayed up to 50 ms run in each
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /** An open port that is no proxy: it refuses whatever comes. */
    private fun notAProxy(): Int {
        // Port 0 asks the system for any free port.
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            // Each accepted connection gets a 403 status line and is then closed; the thread is a
            // daemon, so its endless loop does not keep the JVM alive.
            while (true) server.accept().use { it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".toByteArray()) }
        }
        return server.localPort
    }

    /**
     * The socket is closed as soon as its port is read, so nothing listens on that port
     * afterwards.
     */
    private fun deadPort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun connectInAModeReachesConnectedThroughTheGateAndDisconnectEndsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.log)
        val state = activity.findViewById<TextView>(R.id.tvConnectState)
        // The gate reaches the app as the console's scan saves it.
        activity.findViewById<EditText>(R.id.etTerminalCmd).setText("scan ${gate.substringBefore(':')} ${gate.substringAfter(':')}")
        activity.findViewById<View>(R.id.btnRunTerminalCmd).performClick()
        idleUntil { log.text.contains("SCAN finished") }
        // The scan's auto-save line shows the gate was saved to the app's list, which the connect
        // below relies on.
        assertTrue(log.text.contains("AUTO-SAVED $gate"))

        activity.findViewById<View>(R.id.tabModeGaming).performClick()
        activity.findViewById<View>(R.id.containerConnect).performClick()
        assertEquals("CONNECTING…", state.text.toString())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The connect click only records a service start; this Intent is then delivered by hand.
        val connect = app.nextStartedService
        assertEquals(GateBank.MODE_GAMING, connect.getStringExtra(VpnProVpnService.EXTRA_MODE))
        val service: ServiceController<VpnProVpnService> =
            Robolectric.buildService(VpnProVpnService::class.java, connect).create().startCommand(0, 1)

        // The telemetry view leaving its "--" placeholder shows that traffic figures have arrived.
        idleUntil { state.text == "CONNECTED" && activity.findViewById<TextView>(R.id.tvTelemetrySend).text != "--" }
        assertEquals("CONNECTED", state.text.toString())
        assertTrue(log.text.contains("GREEN GATE - prefer $gate"))
        assertTrue(log.text.contains("TEST OK - page HTTP 204"))
        assertTrue(log.text.contains("CONNECTED — $gate"))
        assertNotEquals("--", activity.findViewById<TextView>(R.id.tvTelemetrySend).text.toString())
        // The split-tunnel list (first seeded with the preset) stays out of the tunnel.
        assertTrue(HostVpnInterface.lastDisallowed.containsAll(SplitTunnelManager.IRANIAN_APPS_PRESET))

        activity.findViewById<View>(R.id.containerConnect).performClick()
        // The second click's Intent goes to the same service with start id 2.
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        idleUntil { state.text == "DISCONNECTED" }
        assertEquals("DISCONNECTED", state.text.toString())
        assertTrue(log.text.endsWith("SESSION — Disconnected"))
        // The native tunnel must be stopped as well, not only the status text.
        assertFalse(NativeTunnel.isRunning())
    }

    @Test
    fun theFixedGatesAnswerPingAndBestServerAndGatesRefreshLoadsTheLists() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.log)
        fun type(cmd: String, until: String) {
            activity.findViewById<EditText>(R.id.etTerminalCmd).setText(cmd)
            activity.findViewById<View>(R.id.btnRunTerminalCmd).performClick()
            idleUntil { log.text.contains(until) }
        }
        type("ping all", "Ping complete")
        // Each ping line gives the address, a latency in ms and OK.
        assertTrue(log.text.toString(), Regex("""→ \[curated_game_tr] 203\.0\.113\.10:6002 — \d+ms \(OK\)""").containsMatchIn(log.text))
        // All seven fixed gates must answer.
        assertTrue(log.text.contains("Ping complete. Live: 7/7"))

        activity.findViewById<View>(R.id.btnBestVipServer).performClick()
        idleUntil { Regex("""✔ .+ — \d+ ms""").containsMatchIn(log.text) }
        assertTrue(log.text.toString(), Regex("""✔ .+ — \d+ ms""").containsMatchIn(log.text))

        // The stand-in's two lists, three gates each.
        type("gates refresh", "Gates refreshed")
        assertTrue(log.text.contains("✔ Gates refreshed — 6 unique endpoints loaded."))
    }

    @Test
    fun scanKeepsTheLiveGateAndNotAnOpenPortThatIsNoProxy() {
        val other = notAProxy()
        val port = gate.substringAfter(':').toInt()
        val lines = CopyOnWriteArrayList<String>()
        GreenProxyEngine.scan(ctx, "127.0.0.1/32", listOf(port, other), onlyGreen = false, autoSave = true) { lines.add(it) }
        idleUntil { lines.any { it.startsWith("SCAN finished") } }

        // The greens must equal the gate exactly, which holds only when the gate's host is
        // 127.0.0.1.
        assertEquals(listOf(gate), GreenProxyEngine.greens(ctx).map { it.ipPort })
        assertEquals("http", GreenProxyEngine.greens(ctx).single().protocol)
        assertTrue(lines.contains("dead 127.0.0.1:$other"))
        assertEquals(gate, GreenProxyEngine.activeTarget(ctx))
        // The scanned ports are remembered in the order they were given.
        assertEquals(listOf(port, other), GreenProxyEngine.lastPorts(ctx))
    }

    @Test
    fun socksProbeAcceptsARealGateAndRefusesADeadPort() {
        // Each probe has a 3000 ms timeout; the real gate passes, while a closed port and a port
        // answering plain HTTP 403 both fail.
        assertTrue(GateProber.probe(Gate(gate, "socks5"), 3000))
        assertFalse(GateProber.probe(Gate("127.0.0.1:${deadPort()}", "socks5"), 3000))
        assertFalse(GateProber.probe(Gate("127.0.0.1:${notAProxy()}", "socks5"), 3000))

        val page = ConnectionHealthTester.probeViaSocks(gate.substringBefore(':'), gate.substringAfter(':').toInt(), timeoutMs = 5000)
        // page.detail becomes the failure message if the probe through the gate fails.
        assertTrue(page.detail, page.ok)
        assertFalse(ConnectionHealthTester.probeViaSocks("127.0.0.1", deadPort(), timeoutMs = 2000).ok)
    }

    @Test
    fun splitTunnelStartsWithThePresetAndAClearedListStaysEmpty() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = activity.findViewById<TextView>(R.id.tvSplitTunnelBadge)
        // Before any edit, the badge shows the number of preset packages.
        assertEquals(SplitTunnelManager.IRANIAN_APPS_PRESET.size.toString(), badge.text.toString())

        activity.findViewById<View>(R.id.cardSplitTunnel).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnClearAllExcluded).performClick()
        dialog.findViewById<View>(R.id.btnSaveSplitTunnel).performClick()

        // An empty list shows OFF and is saved empty, not refilled from the preset.
        assertEquals("OFF", badge.text.toString())
        assertEquals(emptySet<String>(), SplitTunnelManager.getExcludedPackages(activity))
    }

    @Test
    fun aScheduleArmsItsAlarmAndItsAlarmConnects() {
        AppSettingsStore.setConnectAt(ctx, 7, 30, true)
        AppSettingsStore.setDurationMinutes(ctx, 30)
        // The boot broadcast, limited to this package, is what must arm the schedule.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // Alarms are told apart by the action of their saved Intent; the daily disconnect and the
        // duration limit both use ACTION_OFF.
        fun vpnAlarms(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
        val on = vpnAlarms(VpnAlarmReceiver.ACTION_ON).single()
        val at = Calendar.getInstance().apply { timeInMillis = on.triggerAtMs }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        // VpnScheduler.arm moves a 07:30 that is now or already past to tomorrow, so the trigger
        // always lies ahead.
        assertTrue(on.triggerAtMs > System.currentTimeMillis())
        // No OFF alarm exists before a session, so every OFF alarm counted after the connect comes
        // from the duration limit.
        assertTrue(vpnAlarms(VpnAlarmReceiver.ACTION_OFF).isEmpty())

        alarms.fireAlarm(on)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(VpnProVpnService.ACTION_CONNECT, started.action)
        // The duration limit is one OFF alarm, which a later CONNECTED does not move.
        val off = vpnAlarms(VpnAlarmReceiver.ACTION_OFF).single().triggerAtMs
        VpnScheduler.armDurationIfConnected(ctx)
        // armDurationIfConnected returns early while the stored time is still ahead, so the
        // trigger stays the same.
        assertEquals(listOf(off), vpnAlarms(VpnAlarmReceiver.ACTION_OFF).map { it.triggerAtMs })

        // A disconnect ends the limit with its session; the next session arms its own.
        val disconnect = Intent(ctx, VpnProVpnService::class.java).setAction(VpnProVpnService.ACTION_DISCONNECT)
        Robolectric.buildService(VpnProVpnService::class.java, disconnect).create().startCommand(0, 1)
        // The disconnect leaves no OFF alarm, and with the stored time gone, the next call arms a
        // fresh one.
        assertTrue(vpnAlarms(VpnAlarmReceiver.ACTION_OFF).isEmpty())
        VpnScheduler.armDurationIfConnected(ctx)
        assertEquals(1, vpnAlarms(VpnAlarmReceiver.ACTION_OFF).size)
    }
}
