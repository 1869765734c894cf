/*
 * Opens ChartsHubActivity with chart-key or search extras against the local server and checks four
 * things: the tracks it lists, the player intent a row starts, the downloads an album queues, and
 * how ChartQuotaStore counts each action. Expected titles come from the same catalog file the
 * server reads, so the test follows that data. Results load off the main thread, so every check
 * waits through MediaUi.until first.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telnefen.vpnpro.MediaUi.row
import com.telnefen.vpnpro.MediaUi.until
import java.io.File
import java.net.URL
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class ChartsTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, to serve as the download target.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun standIns() = StubServer.ensure()

    /**
     * Applies the caller's extras to the intent. setup() then takes the activity through create,
     * start and resume.
     */
    private fun open(extras: Intent.() -> Unit): ChartsHubActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChartsHubActivity::class.java).apply(extras)
        return Robolectric.buildActivity(ChartsHubActivity::class.java, intent).setup().get()
    }

    @Test
    fun aChartKeyLoadsItsTracksFromTheStandIn() {
        // Reads the catalog file relative to the working directory, the same data the server
        // serves.
        val catalog = JSONObject(File("stubs/server/data/media/catalog.json").readText()).getJSONArray("tracks")
        // Collects the titles of every track in the persian region as a set.
        val persian = (0 until catalog.length()).map { catalog.getJSONObject(it) }
            .filter { it.getString("region") == "persian" }.map { it.getString("title") }.toSet()

        val activity = open { putExtra(ChartsHubActivity.EXTRA_CHART_KEY, "persian_today") }
        // Rows whose id starts with rj_ mark the live chart reply as loaded.
        until { activity.lastTracks.any { it.id.startsWith("rj_") } }

        // Live rows come first, then the curated ones.
        assertEquals(persian, activity.lastTracks.take(persian.size).map { it.title }.toSet())
        assertTrue(activity.lastTracks.take(persian.size).all { it.source == "persian_today" })
        // The list shows at most 20 rows even when more tracks are held.
        assertEquals(minOf(20, activity.lastTracks.size), activity.findViewById<RecyclerView>(R.id.rvChartTracks).adapter!!.itemCount)
    }

    @Test
    fun anArtistSearchListsThatArtistsSongs() {
        val activity = open { putExtra(ChartsHubActivity.EXTRA_SEARCH, "Adele") }
        until { activity.lastTracks.isNotEmpty() }

        assertEquals(listOf("Hello", "When We Were Young", "Send My Love"), activity.lastTracks.map { it.title })
        assertTrue(activity.lastTracks.all { it.artist == "Adele" })
    }

    @Test
    fun aRowPlaysItsResolvedStream() {
        val activity = open { putExtra(ChartsHubActivity.EXTRA_SEARCH, "The Weeknd") }
        until { activity.lastTracks.isNotEmpty() }
        // The remaining plays are read before the tap, so the check below can show the play spent
        // exactly one.
        val plays = ChartQuotaStore.remainingPlays(activity)

        row(activity.findViewById(R.id.rvChartTracks), 0).findViewById<View>(R.id.btnChartPlay).performClick()
        // The player is started only after the stream URL is resolved, so the test polls for the
        // started activity.
        until { shadowOf(activity).peekNextStartedActivity() != null }

        val player = shadowOf(activity).nextStartedActivity
        assertEquals(UniversalPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Blinding Lights — The Weeknd", player.getStringExtra("EXTRA_STREAM_TITLE"))
        val url = player.getStringExtra("EXTRA_STREAM_URL")!!
        assertTrue(url, url.contains("id=tWblind0012"))
        // Fetches the resolved URL and compares its bytes with the file the server holds.
        assertArrayEquals(File("stubs/server/data/media/melody.mp3").readBytes(), URL(url).readBytes())
        assertEquals(plays - 1, ChartQuotaStore.remainingPlays(activity))
    }

    @Test
    fun anAlbumDownloadQueuesItsTracksAndTheFreeQuotaCountsDown() {
        // Downloads go to a folder named albums. The check below uses that name to pick out this
        // test's tasks.
        DownloadPathStore.setCustomPath(RuntimeEnvironment.getApplication(), tmp.newFolder("albums").absolutePath)
        val activity = open {
            putExtra(ChartsHubActivity.EXTRA_SEARCH, "25")
            putExtra(ChartsHubActivity.EXTRA_SEARCH_MODE, "album")
        }
        until { activity.lastTracks.isNotEmpty() }
        val titles = activity.lastTracks.map { it.title }
        assertEquals(listOf("Hello", "When We Were Young", "Send My Love"), titles)
        val before = ChartQuotaStore.remainingDownloads(activity)

        activity.findViewById<View>(R.id.btnDlAlbum).performClick()
        val quota = activity.findViewById<TextView>(R.id.tvChartsQuota)
        // Waits up to 60 seconds for two things: the quota label to match statusLine, and three
        // downloads to be spent, one per album track.
        until(60_000) { quota.text.toString() == ChartQuotaStore.statusLine(activity, activity.isEn) &&
            ChartQuotaStore.remainingDownloads(activity) == before - 3 }

        // Filters by title and by the albums parent folder, so tasks queued by other tests in the
        // shared engine are ignored.
        val queued = DownloadManagerEngine.getTasks().filter { it.title in titles && File(it.filePath).parentFile!!.name == "albums" }
        assertEquals(titles.toSet(), queued.map { it.title }.toSet())
        assertTrue(queued.all { it.downloadUrl.endsWith(".mp3") })
    }
}
