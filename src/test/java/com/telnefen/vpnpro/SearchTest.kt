/*
 * Exercises MainActivity's media search, the YouTube hand-off to the player, the download manager
 * and the free YouTube quota under Robolectric, against answers served once StubServer.ensure()
 * has run. Each test types a query through search(), which empties the adapter and waits with
 * MediaUi.until for new rows, then reaches a row with MediaUi.row, which lays the RecyclerView out
 * first so that its views exist. WorkManager is initialized once with executors that drop every
 * task, because the main screen schedules workers. Streamed and downloaded audio is checked byte
 * for byte against melody, which is read when the test instance is built.
 */
package com.telnefen.vpnpro

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.telnefen.vpnpro.MediaUi.layOut
import com.telnefen.vpnpro.MediaUi.row
import com.telnefen.vpnpro.MediaUi.until

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Read once per test instance; any audio streamed or downloaded must equal these bytes.
     */
    private val melody = File("stubs/server/data/media/melody.mp3").readBytes()

    @Before
    fun setUp() {
        StubServer.ensure()
        // Inert: the main screen schedules workers; none need to run here.
        if (!WorkManager.isInitialized()) {
            val inert = Executor { }
            WorkManager.initialize(RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(inert).setTaskExecutor(inert).build())
        }
    }

    @Test
    fun searchAsksOnlyTheSourcesOfTheChosenFilter() {
        // The portal catalog is unread, as at a fresh start.
        Mp3PortalBank.invalidate()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val iranian = search(activity, R.id.chipFilterIranian, "Sirvan Khosravi")
        // The radiojavan results must come in exactly this order.
        assertEquals(listOf("Nafas", "Bezar Bebinamet"), iranian.filter { it.source == "radiojavan" }.map { it.title })
        assertTrue(iranian.any { it.downloadUrl128 == "https://mp3.tj/files/sirvan-khosravi-nafas.mp3" })
        assertTrue(iranian.none { it.source == "youtube" })

        val youtube = search(activity, R.id.chipFilterYouTube, "Blinding Lights")
        assertEquals("The Weeknd - Blinding Lights", youtube.first { it.source == "youtube" }.title)
        assertTrue(youtube.none { it.source == "radiojavan" })

        val all = search(activity, R.id.chipFilterAll, "Sirvan Khosravi")
        assertTrue(all.any { it.source == "radiojavan" } && all.any { it.source == "youtube" })

        // No source knows this one, so the catalog's portals stand in, though the portal probes
        // above read the catalog before any call that could load it.
        val none = search(activity, R.id.chipFilterIranian, "Qqzx Unheard")
        // With no hits, every row comes from the portal catalog, recognised by ids that start with
        // bank_.
        assertTrue(none.isNotEmpty() && none.all { it.id.startsWith("bank_") })
    }

    @Test
    fun playingAYoutubeResultResolvesItsAudioStreamInThePlayer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val results = search(activity, R.id.chipFilterYouTube, "Levitating")
        // indexOfFirst gives -1 when no YouTube row exists, and row() then fails on the missing
        // view.
        row(activity.findViewById(R.id.rvMediaResults), results.indexOfFirst { it.source == "youtube" })
            .findViewById<View>(R.id.btnPlayOnline).performClick()
        // The click starts the player through an Intent, which is captured here and used to build
        // UniversalPlayerActivity.
        val intent = shadowOf(activity).nextStartedActivity

        Robolectric.buildActivity(UniversalPlayerActivity::class.java, intent).setup()
        // Polls until currentUrl names the requested video id; it must then be a full direct audio
        // URL whose bytes match melody.
        until { PlayerHub.currentUrl.contains("id=dLlevit0014") }

        assertTrue(PlayResolveEngine.isFullDirectAudio(PlayerHub.currentUrl))
        assertArrayEquals(melody, URL(PlayerHub.currentUrl).readBytes())
    }

    @Test
    fun aDownloadFinishesInTheChosenFolderResumesAfterAPauseAndClearsFromHistory() {
        val folder = tmp.newFolder("picked")
        // Set before the activity starts; the folder belongs to the TemporaryFolder rule, which
        // deletes it after the test.
        DownloadPathStore.setCustomPath(RuntimeEnvironment.getApplication(), folder.absolutePath)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val results = search(activity, R.id.chipFilterIranian, "Mohsen Yeganeh")
        val rv = activity.findViewById<RecyclerView>(R.id.rvMediaResults)
        val track = results.indexOfFirst { it.source == "radiojavan" && it.title == "Behet Ghol Midam" }
        row(rv, track)
            .findViewById<View>(R.id.btnDl128).performClick()
        // Found by title; the file must sit directly inside the chosen folder.
        val task = DownloadManagerEngine.getTasks().first { it.title == "Behet Ghol Midam" }
        val file = File(task.filePath)
        assertEquals(folder, file.parentFile)

        until { task.downloadedBytes > 0 }
        toggle(activity, task)
        // PAUSED alone is not enough: the file size must also stop changing between two checks, so
        // the partial-length assertion sees the final paused size.
        until { task.status == DownloadStatus.PAUSED && stable(file) }
        // A partial file, with at least one byte and fewer bytes than the full track.
        assertTrue(file.length() in 1 until melody.size)

        toggle(activity, task)
        until { task.status == DownloadStatus.COMPLETED }
        // After the resume, equal bytes show that nothing was skipped or written twice.
        assertArrayEquals(melody, file.readBytes())

        // The same track again: the finished file is rewritten whole, not appended to itself.
        row(rv, track)
            .findViewById<View>(R.id.btnDl128).performClick()
        // The first task must now be this track again, with the same path as before.
        val again = DownloadManagerEngine.getTasks().first()
        assertEquals(file.path, again.filePath)
        until { again.status == DownloadStatus.COMPLETED }
        assertArrayEquals(melody, file.readBytes())

        activity.findViewById<View>(R.id.btnClearIdmHistory).performClick()
        assertEquals(emptyList<DownloadTask>(), DownloadManagerEngine.getTasks())
    }

    @Test
    fun theFreeQuotaCapsYoutubeResultsAndShowsWhatIsLeft() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val results = search(activity, R.id.chipFilterYouTube, "official audio")

        // The quota caps one search at 5 YouTube results.
        assertEquals(5, results.count { it.source == "youtube" })
        assertEquals("Free today · 19 YouTube search(es) left · 5 results each",
            YtSearchQuotaStore.statusLine(activity, true))
        val shown = activity.findViewById<TextView>(R.id.tvSearchStatus).text.toString()
        // The status view must end with the quota line in the activity's current language; the
        // line above fixes its English form.
        assertTrue(shown, shown.endsWith(YtSearchQuotaStore.statusLine(activity, LanguageManager.isEnglish(activity))))
    }

    private fun search(activity: MainActivity, chip: Int, q: String): List<MediaItem> {
        activity.findViewById<View>(chip).performClick()
        // Emptying the adapter lets the wait below see only the new query's rows; without it, the
        // previous results would satisfy itemCount > 0 at once.
        activity.mediaAdapter.updateData(emptyList())
        activity.findViewById<EditText>(R.id.etMediaSearch).setText(q)
        activity.findViewById<View>(R.id.btnDoMediaSearch).performClick()
        until { activity.mediaAdapter.itemCount > 0 }
        return activity.mediaAdapter.snapshot()
    }

    /** The Downloads tab's play/pause button of the task's row. */
    private fun toggle(activity: MainActivity, task: DownloadTask) {
        // Runs pending main-thread updates so the Downloads list shows the task's current state
        // before it is laid out.
        shadowOf(Looper.getMainLooper()).idle()
        val rv = activity.findViewById<RecyclerView>(R.id.rvDownloadTasks)
        layOut(rv)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTaskTitle).text == task.title }
            .findViewById<View>(R.id.btnTaskAction).performClick()
    }

    /**
     * Length seen by the previous stable() call; -1 never equals a file length, so the first call
     * always returns false.
     */
    private var lastLength = -1L

    private fun stable(file: File): Boolean {
        Thread.sleep(150)
        // True only when two calls made 150 ms apart see the same length.
        return (file.length() == lastLength).also { lastLength = file.length() }
    }
}

/** Waits for the stand-in's answers while running the main looper, and reaches rows of a list. */
internal object MediaUi {
    /**
     * Idles the main looper before each check so that posted results are applied; after ms
     * milliseconds, check throws an IllegalStateException.
     */
    fun until(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun layOut(rv: RecyclerView) {
        // Width exactly 1080 px and height at most 20000 px; the layout pass then attaches rows
        // for the positions that fit, and findViewByPosition depends on them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
    }

    fun row(rv: RecyclerView, position: Int): View {
        layOut(rv)
        // Either !! throws a NullPointerException when there is no layout manager or the position
        // is not laid out, such as -1.
        return rv.layoutManager!!.findViewByPosition(position)!!
    }
}
