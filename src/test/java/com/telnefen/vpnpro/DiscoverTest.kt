/*
 * Drives the alert worker, the Discover hub screen, hashtag follows and the did-you-know clock
 * under Robolectric, and reads the results back from posted notifications, view texts, scheduled
 * alarms and JSON news files. DiscoverTestKit.setUp swaps WorkManager for an instance whose
 * executors drop every task, so only runWorker starts the worker, and tearDown puts the saved
 * instance back; each test runs between the two. Helpers poll the main looper with waitFor while
 * background threads finish, collect notifications by id, and take expected titles from the same
 * news files the app reads. The default time zone is restored after each test, because
 * quietHoursHoldASoftAlert changes it.
 */
package com.telnefen.vpnpro

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs of the alert worker, notifications and views, shared with ProgressTest. */
object DiscoverTestKit {
    fun app(): Application = RuntimeEnvironment.getApplication()

    /**
     * Holds the instance found at setUp, which may be null, so tearDown can restore it; setUp must
     * run before tearDown.
     */
    private var workManager: WorkManagerImpl? = null

    /** WorkManager goes inert: settings reschedule the worker, and the tests start each run themselves. */
    fun setUp() {
        StubServer.ensure()
        // An executor that discards every Runnable, so work enqueued by settings changes is
        // accepted but never runs.
        val inert = Executor { }
        workManager = WorkManagerImpl.getInstance()
        val config = Configuration.Builder().setExecutor(inert).setTaskExecutor(inert).build()
        // createWorkManager(context, configuration, taskExecutor) is hidden from Kotlin callers.
        val create = Class.forName("androidx.work.impl.WorkManagerImplExtKt").getMethod(
            "createWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java,
        )
        // Invoked statically with a null receiver; as the delegate, the inert instance is what
        // later WorkManager lookups return until tearDown.
        WorkManagerImpl.setDelegate(create.invoke(null, app(), config, WorkManagerTaskExecutor(inert)) as WorkManagerImpl)
    }

    fun tearDown() = WorkManagerImpl.setDelegate(workManager)

    /** One run of the worker, as WorkManager would start it. */
    fun runWorker(ctx: Context = app()) {
        val exec = Executors.newSingleThreadExecutor()
        // Random id, empty input, no tags, run attempt 0 and generation 0; the background and task
        // executors share one fresh thread, and the two updater callbacks return futures this code
        // never completes.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, exec,
            WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
        )
        // doWork is suspending, so runBlocking holds the test thread until the run ends; the
        // executor is shut down before the result is checked, and anything but success fails the
        // test.
        val result = runBlocking { AlertPollWorker(ctx, params).doWork() }
        exec.shutdown()
        assertEquals(ListenableWorker.Result.success(), result)
    }

    fun posted(): Map<Int, Notification> {
        val nm = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Keyed by notification id; if two active notifications share an id, associate keeps the
        // last one.
        return nm.activeNotifications.associate { it.id to it.notification }
    }

    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
    fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

    /** Idles the main looper until cond holds (background threads post to it). */
    fun waitFor(what: String, cond: () -> Boolean) {
        // A 30-second limit; cond is checked before each idle, so a condition that already holds
        // returns without running the looper.
        val deadline = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to post before the next idle.
            Thread.sleep(50)
        }
    }

    /**
     * Depth-first over the view tree, so texts come in child order; buttons and edit fields count
     * too, since they are TextViews.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A default time zone in which the local hour now is `hour`. */
    fun zoneAtHour(hour: Int): TimeZone {
        // Hours since the epoch, modulo 24, give the current UTC hour.
        val utcHour = ((System.currentTimeMillis() / 3_600_000L) % 24).toInt()
        // Worked example: utcHour 22 and hour 3 give offset 5 (22 + 5 = 27, and 27 mod 24 = 3), so
        // the zone is GMT+5. The 27 offsets cover every hour, and where two match, such as -12 and
        // +12, the first one is taken.
        val offset = (-12..14).first { ((utcHour + it) % 24 + 24) % 24 == hour }
        return TimeZone.getTimeZone("GMT" + (if (offset >= 0) "+" else "-") + Math.abs(offset))
    }

    /** Titles of a stand-in news store, newest first. */
    fun storedTitles(family: String): List<String> {
        // The path is relative to the working directory of the test run.
        val a = JSONArray(File("stubs/server/data/news/$family.json").readText())
        // Sorting by ascending minutes_ago puts the newest item first.
        return (0 until a.length()).map { a.getJSONObject(it) }.sortedBy { it.getInt("minutes_ago") }.map { it.getString("title") }
    }
}

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    /**
     * JUnit builds a new instance for each test, so this captures the default zone before each
     * test for tearDown to restore.
     */
    private val zone: TimeZone = TimeZone.getDefault()

    @Before
    fun setUp() = DiscoverTestKit.setUp()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        DiscoverTestKit.tearDown()
    }

    @Test
    fun categoryChipLoadsItemsFromTheStandInFeed() {
        // The extra opens the hub on the science section, whose newest stored title the list must
        // then show.
        val hub = Robolectric.buildActivity(
            DiscoverHubActivity::class.java,
            Intent(DiscoverTestKit.app(), DiscoverHubActivity::class.java).putExtra("discover_section", "science"),
        ).setup().get()
        val list = hub.findViewById<ViewGroup>(R.id.llDiscoverList)
        // Cards prefix each title this way, so the expected text is built the same way.
        val first = "📰 " + DiscoverTestKit.storedTitles("science").first()

        DiscoverTestKit.waitFor("science headlines") { first in DiscoverTestKit.texts(list) }
        assertTrue(hub.findViewById<TextView>(R.id.tvDiscoverStatus).text.contains("عنوان"))

        // A chip tapped while another chip's feed still loads keeps its own cards.
        fun chip(label: String) = ArrayList<View>().also {
            hub.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT)
        }.first()
        chip("🔬 علم").performClick()
        chip("🏆 رکورد").performClick()
        // Waiting for the named fetch thread to end means that whatever the science fetch delivers
        // has been posted before the checks below.
        DiscoverTestKit.waitFor("the science fetch") {
            Thread.getAllStackTraces().keys.none { it.name == "discover-rss-science" }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The science card must not show under the second chip, and the status must name that
        // chip.
        assertFalse(first in DiscoverTestKit.texts(list))
        assertTrue(hub.findViewById<TextView>(R.id.tvDiscoverStatus).text.contains("رکورد"))
    }

    @Test
    fun hashtagFollowFindsNewHitsOnceAndNotTwice() {
        val ctx = DiscoverTestKit.app()
        assertTrue(HashtagNewsFollow.addTag(ctx, "#هوش مصنوعی"))
        // The same tag without the leading '#' is refused as a duplicate, and hits carry the tag
        // without it.
        assertFalse(HashtagNewsFollow.addTag(ctx, "هوش مصنوعی"))

        val first = HashtagNewsFollow.pollNewHits(ctx, maxNotify = 3)
        assertTrue(first.isNotEmpty())
        assertTrue(first.size <= 3 && first.all { it.tag == "هوش مصنوعی" && it.link.isNotBlank() })
        // A second poll returns nothing: hits already returned are not returned again.
        assertEquals(emptyList<HashtagNewsFollow.TagHit>(), HashtagNewsFollow.pollNewHits(ctx, maxNotify = 3))
    }

    @Test
    fun workerPostsQuakesAboveTheChosenMagnitudeOnce() {
        val ctx = DiscoverTestKit.app()
        NotificationPrefs.setQuakeMinMag(ctx, 6.0f)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val quakes = ArrayList<String>()
        // Eight runs, with every notification cancelled after each, so each run's posts are
        // collected on their own; distinct() at the end shows that no quake text repeats across
        // runs.
        repeat(8) {
            DiscoverTestKit.runWorker(ctx)
            with(DiscoverTestKit) {
                posted().filterKeys { it in 5500..5755 }.values.forEach { quakes += it.text() }
            }
            nm.cancelAll()
        }

        // Far away only 6.0 and up (Japan 6.6, not Kermadec 5.8); in the region from 3.5 up.
        assertTrue(quakes.toString(), "95 km E of Miyako, Japan" in quakes)
        assertFalse(quakes.toString(), "Kermadec Islands region" in quakes)
        assertTrue(quakes.toString(), "20 km NE of Tabriz, Iran" in quakes)
        assertEquals(quakes.toString(), quakes.distinct(), quakes)
    }

    @Test
    fun aLaterRunTheSameDayPostsTheDisastersAnEarlierRunLeft() {
        val ctx = DiscoverTestKit.app()
        val titles = DiscoverTestKit.storedTitles("disaster")
        // An earlier run today posted the newest disaster in the first of the day's four slots.
        val day = System.currentTimeMillis() / 86_400_000L
        ctx.getSharedPreferences("vpn_alert_dedup_v1", Context.MODE_PRIVATE).edit()
            .putString("seen_event_ids", "${titles.first().hashCode()}|${day}_0").apply()

        DiscoverTestKit.runWorker(ctx)

        // mapNotNull skips ids with nothing posted, so with N stored titles the posts must be
        // exactly the N-1 after the newest, in id order.
        val posted = with(DiscoverTestKit) { (5230..5233).mapNotNull { posted()[it]?.text() } }
        assertEquals(titles.drop(1), posted)
    }

    @Test
    fun didYouKnowSlotPostsAndRearms() {
        val ctx = DiscoverTestKit.app()
        // An explicit broadcast delivers the morning action straight to the receiver.
        ctx.sendBroadcast(Intent(ctx, DykClockReceiver::class.java).setAction(DykClock.ACTION_MORNING))
        val fact = DidYouKnowBank.factForSlot("morning")

        with(DiscoverTestKit) {
            waitFor("the morning fact") { posted()[5311] != null }
            assertEquals(fact.bodyFa, posted().getValue(5311).text())
        }
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // After the fact is posted, exactly three alarms must be scheduled again.
        DiscoverTestKit.waitFor("the re-armed slots") { shadowOf(am).scheduledAlarms.size == 3 }
    }

    @Test
    fun quietHoursHoldASoftAlert() {
        val ctx = DiscoverTestKit.app()
        // tearDown restores the zone changed here.
        TimeZone.setDefault(DiscoverTestKit.zoneAtHour(3))
        NotificationPrefs.setVpnTips(ctx, true)

        DiscoverTestKit.runWorker(ctx)

        val ids = DiscoverTestKit.posted().keys
        // With VpnTips enabled, id 5203 must still be absent at local hour 3.
        assertFalse(ids.toString(), 5203 in ids)
        // The same run still posts what is not soft, such as the quakes.
        assertTrue(ids.toString(), ids.any { it in 5500..5755 })
    }
}
