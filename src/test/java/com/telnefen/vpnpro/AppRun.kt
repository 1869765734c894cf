/*
 * Repeatedly pumps two things together in idle(). It hands every startService intent aimed at
 * VpnProVpnService to one service controller, then advances the main looper. The first-run loop
 * answers whatever AlertDialog is still showing until none is left. The screen is then measured,
 * laid out and drawn at a fixed phone size, and console commands run one at a time with a fixed
 * wait between them.
 */
package com.telnefen.vpnpro

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (script/start.sh): launches the launcher activity under Robolectric, accepts
 * the first-run dialogs as a person would, prints the main screen's visible text, saves a
 * screenshot, then types each line of the file named by -Drun.commands into the console and prints
 * what the console shows. Not one of the tests: its name keeps Surefire from running it with them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostVpnInterface::class])
class AppRun {
    /**
     * One controller is kept across all calls, so later start intents, such as a disconnect, reach
     * the same service instance that handled the connect.
     */
    private var vpn: ServiceController<VpnProVpnService>? = null

    @Test
    fun run() {
        StubServer.ensure()
        // The person grants the VPN consent when the system asks.
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        // The first-run terms, then the notification topics, each as it shows: ticked and accepted.
        while (true) {
            // Only AlertDialogs that are still showing count. The loop ends once the last one is
            // dismissed.
            val dialog = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing } as AlertDialog? ?: break
            findAll(dialog.window!!.decorView).filterIsInstance<CheckBox>().forEach { it.isChecked = true }
            // Multi-choice lists are ticked through performItemClick, so the dialog's own choice
            // listener records each item and not just the list's checked state.
            dialog.listView?.let { list ->
                for (i in 0 until list.count) if (!list.isItemChecked(i)) list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Waiting here lets the next dialog in the first-run chain appear before the loop
            // looks again.
            idle(300)
        }
        val root = activity.window.decorView
        println("== Main screen")
        // Prints only visible, non-input views that hold text, in tree order.
        findAll(root).filterIsInstance<TextView>().filter { it.isShown && it !is EditText && it.text.isNotBlank() }
            .forEach { println(it.text) }
        val shot = File(System.getProperty("run.screenshot", "target/main-screen.png"))
        // Measuring and laying out at exactly 1080 by 2200 gives the tree a real size before draw.
        // Without layout, the views would still have zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // absoluteFile ensures there is a parent directory to create even when the property names
        // a bare file.
        shot.absoluteFile.parentFile.mkdirs()
        shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${shot.absolutePath}")

        // When the property is unset or the file is missing, the list is empty and the run ends
        // after the screenshot.
        val commands = System.getProperty("run.commands")?.let { File(it) }?.takeIf { it.exists() }?.readLines().orEmpty()
        for (cmd in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
            // The console line count is taken before the command so only the lines it added get
            // printed.
            val before = activity.lines.size
            activity.findViewById<EditText>(R.id.etTerminalCmd).setText(cmd)
            activity.findViewById<Button>(R.id.btnRunTerminalCmd).performClick()
            // Each command gets a fixed wait, 4000 ms by default or the value of run.wait.ms.
            idle(System.getProperty("run.wait.ms", "4000").toLong())
            activity.lines.drop(before).forEach { println(it) }
        }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** Starts the VPN service as the system would for each startService the app made. */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            // nextStartedService removes each intent as it is read, so intents for other services
            // are consumed and dropped here.
            if (i.component?.className != VpnProVpnService::class.java.name) continue
            // The service is created on the first matching intent only. Every intent is then
            // delivered through withIntent and startCommand with flags 0 and start id 0.
            vpn = (vpn ?: Robolectric.buildService(VpnProVpnService::class.java, i).create()).withIntent(i).startCommand(0, 0)
        }
    }

    private fun findAll(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else listOf(v)
}
