/*
 * Drives the console through MainActivity's command field and run button, reading what each
 * command added to the log TextView and which intent it started. Local commands are checked
 * against the same banks and stores their handlers read. Network commands wait in awaitLog,
 * because their replies are posted from worker threads. A fresh MainActivity is built before every
 * test, and nextScreen consumes started intents one at a time, so each check sees only the screen
 * its own command opened.
 */
package com.telnefen.vpnpro

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.TimeUnit

/** The console as the main screen joins it: a typed line, the log it leaves, the screen it opens. */
@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * idle() runs only the tasks already due on the main looper. It doesn't move the clock
     * forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun log() = activity.findViewById<TextView>(R.id.log).text.toString()

    /** Types [cmd], runs it and returns what the log gained. */
    private fun type(cmd: String): String {
        val before = log()
        activity.findViewById<EditText>(R.id.etTerminalCmd).setText(cmd)
        activity.findViewById<View>(R.id.btnRunTerminalCmd).performClick()
        idle()
        // removePrefix yields just the new text while the log only grows at its end. If a command
        // rewrote the log, the whole log is returned.
        return log().removePrefix(before)
    }

    /** Waits for a worker thread's lines to reach the log. */
    private fun awaitLog(text: String, ms: Long = 20_000): String {
        val end = System.currentTimeMillis() + ms
        // Returns the log even after a timeout, so the caller's contains check is what fails.
        while (!log().contains(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        return log()
    }

    /**
     * Removes and returns the next started intent, or null when none is left.
     */
    private fun nextScreen(): Intent? = shadowOf(activity).nextStartedActivity

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Reads the first item of the primary clip. It throws if nothing has been copied.
     */
    private fun clip(ctx: Context) =
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun localCommandsPrintWhatTheirHandlersHold() {
        // The expected help line uses the title in the current language.
        val en = LanguageManager.isEnglish(activity)
        val first = TutorialManager.CMD_LIST.first()
        assertTrue(type("help").contains("${first.cmd} — ${if (en) first.titleEn else first.titleFa}"))

        val pod = PodcastEngine.POPULAR_PODCASTS.first()
        assertTrue(type("podcast list").contains("#1 ${pod.titleFa} · ${pod.host}"))
        val ch = LiveTvManager.ALL_CHANNELS.first()
        assertTrue(type("tv list").contains("${ch.number}. ${ch.nameEn}"))
        assertTrue(type("radio list").contains(RadioEngine.STATIONS.first().nameEn))

        // exclude add writes to the split-tunnel store, and exclude list prints each package after
        // a bullet.
        assertTrue(type("exclude add com.example.bank").contains("'com.example.bank' added"))
        assertTrue(SplitTunnelManager.isExcluded(activity, "com.example.bank"))
        assertTrue(type("exclude list").contains("• com.example.bank"))

        assertTrue(type("level").contains("Level ${UserProgressStore.getLevel(activity)}"))
        assertTrue(type("packet sniffer go").contains("Packet sniffer RUN"))
        assertTrue(type("hunt").contains("HUNT send/receive"))

        type("clear")
        // clear replaces the whole log with a single header line.
        assertEquals("NERD_V Console · Cleared", log())
    }

    @Test
    fun networkCommandsGoThroughTheStandIns() {
        StubServer.ensure()
        type("my ip")
        // Every request goes to the local server, so the reported egress address is 127.0.0.1.
        assertTrue(awaitLog("Public Egress IP:").contains("Public Egress IP: 127.0.0.1"))

        type("city London")
        // The stored city name is the one the server returns, not the typed English word. weather
        // later uses that stored name.
        assertTrue(awaitLog("City set:").contains("City set: لندن"))
        assertEquals("لندن", AppCityStore.cityName(activity))
        type("weather")
        assertTrue(awaitLog("°C").contains("لندن: "))

        type("dict lighthouse")
        assertTrue(awaitLog(" = ").contains("lighthouse = فانوس دریایی"))

        // The port the JVM was given as its HTTP proxy is known to be listening, so the scan
        // reports it as GREEN.
        val proxyPort = System.getProperty("http.proxyPort")
        type("scan 127.0.0.1 $proxyPort")
        assertTrue(awaitLog("SCAN finished").contains("GREEN 127.0.0.1:$proxyPort"))
        // The scan's hit becomes proxy #1, the one proxy run refers to.
        assertTrue(type("proxy list").contains("#1 127.0.0.1:$proxyPort"))
        assertTrue(type("proxy run 1 browser").contains("BROWSER SET AND RUN — 127.0.0.1:$proxyPort"))
        assertEquals(BrowserProxyActivity::class.java.name, nextScreen()!!.component!!.className)
        // 1m is parsed to 60_000 ms, and off sets the interval to 0.
        type("proxy rotate 1m")
        assertEquals(60_000L, RotateScheduler.getIntervalMs())
        type("proxy rotate off")
        assertEquals(0L, RotateScheduler.getIntervalMs())

        type("news")
        assertTrue(awaitLog("• ").contains("• "))
        val hub = nextScreen()!!
        assertEquals(DiscoverHubActivity::class.java.name, hub.component!!.className)
        // news prints bullet items and also opens the discover hub at its world section.
        assertEquals("world", hub.getStringExtra("discover_section"))

        // `clean cdn` takes the Emergency pill and connects in that mode.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(type("clean cdn").contains(" DNS · "))
        assertEquals(GateBank.MODE_EMERGENCY, activity.currentMode)
        val app = shadowOf(activity.application)
        // The connect intent carries the mode that clean cdn selected.
        val connect = app.nextStartedService
        assertEquals(GateBank.MODE_EMERGENCY, connect.getStringExtra(VpnProVpnService.EXTRA_MODE))
        // The service is created from the connect intent and started with id 1. The disconnect
        // below reuses the same controller with id 2.
        val service = Robolectric.buildService(VpnProVpnService::class.java, connect).create().startCommand(0, 1)
        assertTrue(awaitLog("FOUND - ").contains("mode=Emergency Shield"))
        // Tapping the connect ring while connected sends a second start intent, which the same
        // service handles as a disconnect.
        activity.findViewById<View>(R.id.containerConnect).performClick()
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        assertTrue(awaitLog("SESSION — Disconnected").contains("SESSION — Disconnected"))
    }

    @Test
    fun actionsReachTheirScreensAndSettings() {
        type("search pubg")
        nextScreen()!!.let {
            assertEquals(AppSearchActivity::class.java.name, it.component!!.className)
            assertEquals("pubg", it.getStringExtra("q"))
        }
        type("book split")
        assertEquals("split", nextScreen()!!.getStringExtra(AppBookActivity.EXTRA_FILTER))
        type("secrets")
        assertEquals(PhoneSecretsActivity::class.java.name, nextScreen()!!.component!!.className)
        type("album Sirvan")
        nextScreen()!!.let {
            assertEquals(ChartsHubActivity::class.java.name, it.component!!.className)
            assertEquals("Sirvan", it.getStringExtra("open_search"))
            assertEquals("album", it.getStringExtra("open_search_mode"))
        }
        type("discover iran")
        assertEquals("iran", nextScreen()!!.getStringExtra("discover_section"))
        type("play https://media.example/a.mp3")
        nextScreen()!!.let {
            assertEquals(UniversalPlayerActivity::class.java.name, it.component!!.className)
            assertEquals("https://media.example/a.mp3", it.getStringExtra("EXTRA_STREAM_URL"))
            // A plain URL opens the player as audio, with EXTRA_IS_VIDEO false.
            assertFalse(it.getBooleanExtra("EXTRA_IS_VIDEO", true))
        }
        val station = RadioEngine.STATIONS.first()
        type("radio play ${station.nameEn}")
        nextScreen()!!.let {
            // radio play opens the player with filter 3 and the stream URL that findStation holds
            // for that station.
            assertEquals(3, it.getIntExtra("EXTRA_FILTER", 0))
            assertEquals(RadioEngine.findStation(station.nameEn)!!.streamUrl, it.getStringExtra("EXTRA_STREAM_URL"))
        }

        type("hard connect on")
        // hard connect on sets both the switch and the tracker flag.
        assertTrue(activity.switchHardConnection.isChecked)
        assertTrue(VpnStateTracker.hardConnectionEnabled)
        type("hard connect off")
        assertFalse(VpnStateTracker.hardConnectionEnabled)
        type("engine proxy")
        assertEquals(ConnectEnginePrefs.ENGINE_PROXY, ConnectEnginePrefs.get(activity))
        // The engine chip must show the label for the newly saved engine.
        assertEquals(ConnectEnginePrefs.label(activity, LanguageManager.isEnglish(activity)),
            activity.findViewById<TextView>(R.id.tvEngineModeChip).text.toString())
        val report = "NERD_V Test Engine\nPASS\tnetwork\tonline\thealed=false\t"
        // report reads filesDir/test_reports/engine_last.txt and passes its full text as the text
        // query parameter of the started intent's data.
        File(activity.filesDir, "test_reports").apply { mkdirs() }.resolve("engine_last.txt").writeText(report)
        type("report")
        assertEquals(report, nextScreen()!!.data!!.getQueryParameter("text"))

        val code = UserProgressStore.myReferralCode(activity)
        assertTrue(type("refer code").contains("Referral code: $code"))
        // refer code also copies the code to the clipboard.
        assertEquals(code, clip(activity))
    }

    @Test
    fun premiumCommandsStayClosedToAFreeUser() {
        val vip = LiveTvManager.ALL_CHANNELS.first { it.isVip }
        // A VIP channel is refused for a free user, and no screen opens.
        assertTrue(type("tv play ${vip.number}").contains("Satellite/Premium only"))
        assertNull(nextScreen())
        val hot = BoxEngine.hotRegion
        // rotate box prints only ERR right after its echo and leaves the hot region unchanged.
        assertTrue(type("rotate box").endsWith("> rotate box\nERR"))
        assertEquals(hot, BoxEngine.hotRegion)
    }

    @Test
    fun ownerAndRoleStayLockedWithoutTheAnswers() {
        type("role vip some-pass")
        assertTrue(awaitLog("ERR — ").contains("ERR — "))
        // A wrong role pass leaves the extra tier empty.
        assertEquals("", MemberTierGate.extraRaw(activity))

        // The pass typed with `owner` reaches the device lock through the unlock dialog, which
        // still refuses without the two answers.
        type("owner ${LicenseStore.MASTER_PASS}")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The owner pass opens an unlock dialog. Confirming it with empty answers must print the
        // error and leave the panel closed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(awaitLog("ERR — هر دو").contains("ERR — هر دو سؤال امنیتی لازم است"))
        assertFalse(OwnerDeviceLock.canOpenPanel(activity))
        assertNull(nextScreen())
    }

    @Test
    fun unknownCommandsMissingArgumentsAndChips() {
        // An unknown command is echoed back in full, arguments included.
        assertTrue(type("frobnicate now").contains("Unknown command: frobnicate now — type help"))
        assertTrue(type("city").contains("Usage: city <name>"))
        assertTrue(type("exclude").contains("Usage: exclude <list|add|remove|iranian|clear> [pkg]"))
        assertTrue(type("proxy run").contains("Usage: proxy list"))

        // Chips run their commands through the same path as typed input, including the > echo.
        activity.findViewById<View>(R.id.chipCmdHelp).performClick()
        idle()
        assertTrue(log().contains("> help\n"))
        assertTrue(log().contains("${TutorialManager.CMD_LIST.last().cmd} — "))
        activity.findViewById<View>(R.id.chipCmdSeries).performClick()
        idle()
        // The series chip prints nothing after its echo. It only opens the series hub.
        assertTrue(log().endsWith("> series"))
        assertEquals(SeriesHubActivity::class.java.name, nextScreen()!!.component!!.className)
    }

    @Test
    fun firstRunTermsNeedTheTickAndAreAskedOnce() {
        // The first start leaves the terms dialog on top, and its accept button stays disabled
        // until the single checkbox is ticked.
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(terms.isShowing)
        val accept = terms.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(accept.isEnabled)
        views(terms.window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        assertTrue(accept.isEnabled)
        accept.performClick()
        idle()
        assertTrue(AppLegalTexts.tosAccepted(activity))

        val shown = ShadowDialog.getShownDialogs().size
        // Once the terms are accepted, a second MainActivity shows no new dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun headerPaintsTheTitleRotatesTheAssistantAndSwitchesLanguage() {
        val title = activity.findViewById<TextView>(R.id.appTitle).text as Spanned
        assertEquals("NERD_V", title.toString())
        // The first letter of the title is painted in the first petal colour.
        assertEquals(BrandPaintTitle.PETALS[0], title.getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)

        val bubble = activity.findViewById<TextView>(R.id.tvAssistBubble)
        val first = bubble.text.toString()
        activity.findViewById<View>(R.id.btnAssist).performClick()
        // A tap changes the bubble text, and a long press hides the whole assistant dock.
        assertTrue(bubble.text.isNotBlank() && bubble.text.toString() != first)
        activity.findViewById<View>(R.id.btnAssist).performLongClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.assistDock).visibility)

        val en = LanguageManager.isEnglish(activity)
        activity.findViewById<View>(R.id.btnLangToggle).performClick()
        assertEquals(!en, LanguageManager.isEnglish(activity))
    }

    @Test
    fun tutorialDialogFillsAndSwitchesLanguage() {
        activity.findViewById<View>(R.id.btnTutorial).performClick()
        idle()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val box = root.findViewById<LinearLayout>(R.id.llTutorialContainer)
        val en = LanguageManager.isEnglish(activity)
        // The tutorial box holds the manual in the current language, and its toggle swaps it for
        // the other one.
        assertTrue(texts(box).contains(AppManual.text(en)))
        root.findViewById<View>(R.id.btnTutorialLangToggle).performClick()
        assertTrue(texts(box).contains(AppManual.text(!en)))
        assertFalse(texts(box).contains(AppManual.text(en)))
    }

    @Test
    fun themePickerListsBothKindsAndSetsTheTheme() {
        activity.findViewById<View>(R.id.btnThemeStudio).performClick()
        idle()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val rv = root.findViewById<RecyclerView>(R.id.rvThemes)
        // The picker opens on night themes. The day tab swaps the adapter to the day list.
        assertEquals(ThemeManager.NIGHT_THEMES.size, rv.adapter!!.itemCount)
        root.findViewById<View>(R.id.tabDayThemes).performClick()
        assertEquals(ThemeManager.DAY_THEMES.size, rv.adapter!!.itemCount)
        // Measure and layout make the RecyclerView bind its rows. Without them,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 1200)
        val day = ThemeManager.DAY_THEMES.first()
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(day.name, row.findViewById<TextView>(R.id.tvThemeName).text.toString())
        row.performClick()
        assertEquals(day.id, ThemeManager.getActiveTheme(activity).id)

        // The screen comes back in the day theme: the page, its cards, and text readable on the ring.
        val themed = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = themed.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(day.bgColor, (page.background as ColorDrawable).color)
        assertEquals(day.cardBgColor, (themed.findViewById<View>(R.id.cardServerSelector).background as GradientDrawable).color!!.defaultColor)
        val ring = (themed.findViewById<View>(R.id.containerConnect).background as GradientDrawable).color!!.defaultColor
        val state = themed.findViewById<TextView>(R.id.tvConnectState).currentTextColor
        assertEquals(day.textColor, state)
        // The connect-state text must use the theme's text colour and differ from the ring's fill,
        // so it stays readable.
        assertNotEquals(ring, state)
        assertEquals(day.textColor, themed.findViewById<TextView>(R.id.tabModeGaming).currentTextColor)
    }

    @Test
    fun aboutShowsTheTermsAndGivesTheManual() {
        val about = Robolectric.buildActivity(AboutMeActivity::class.java).setup().get()
        val en = LanguageManager.isEnglish(about)
        assertTrue(about.findViewById<TextView>(R.id.tvAboutStory).text.startsWith(AppLegalTexts.mission(en)))
        about.findViewById<Button>(R.id.btnAboutCopyFa).performClick()
        // The copy button always copies AppManual.text(false), whatever the current language.
        assertEquals(AppManual.text(false), clip(about))
        about.findViewById<Button>(R.id.btnAboutManual).performClick()
        idle()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(AppManual.text(en)))
    }

    @Test
    fun appSearchFindsCommandsAndSteps() {
        val search = Robolectric.buildActivity(AppSearchActivity::class.java,
            Intent().putExtra(AppSearchActivity.EXTRA_Q, "rotate")).setup().get()
        val hits = texts(search.window.decorView)
        // A command hit is rendered as a line starting with the console icon and the command name.
        assertTrue(hits.any { it.startsWith("💻 rotate\n") })
        val step = TutorialManager.searchSteps("Split").first()
        val other = Robolectric.buildActivity(AppSearchActivity::class.java,
            Intent().putExtra(AppSearchActivity.EXTRA_Q, "Split")).setup().get()
        assertNotNull(views(other.window.decorView).filterIsInstance<TextView>()
            .firstOrNull { it.text.contains(step.titleFa) || it.text.contains(step.titleEn) })
    }

    @Test
    fun secretCornerScreensShowTheirBanks() {
        val book = Robolectric.buildActivity(AppBookActivity::class.java,
            Intent().putExtra(AppBookActivity.EXTRA_FILTER, "split")).setup().get()
        val shown = texts(book.window.decorView)
        val split = AppBookBank.find("split")
        // Every split card must show under either title, and a card outside the split set must not
        // appear.
        assertTrue(split.all { c -> shown.any { it.endsWith(c.titleFa) || it.endsWith(c.titleEn) } })
        assertFalse(shown.any { it.endsWith(AppBookBank.all().first { it !in split }.titleEn) })

        val secrets = Robolectric.buildActivity(PhoneSecretsActivity::class.java).setup().get()
        val code = PhoneSecretsBank.ALL.first()
        // The secrets screen must list the first code in its bank.
        assertTrue(texts(secrets.window.decorView).any { it.contains(code.code) })
    }
}
