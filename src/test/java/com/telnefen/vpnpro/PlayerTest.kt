/*
 * Plays radio, podcast, TV and channel items through UniversalPlayerActivity and PlayerHub under
 * Robolectric, and also checks playlists and the radio search. setUp registers an MP3 decoder that
 * copies its input through to its output. tearDown clears PlayerHub's ui and releases the player
 * so the next test starts idle. player builds the activity from typed intent extras. waitFor
 * advances the main looper while background loading runs and returns false on timeout, so the
 * caller's assertTrue fails.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.ensure()
        // Robolectric has no media codecs: a pass-through MP3 decoder lets ExoPlayer get ready.
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        // The codec is listed as a decoder whose capabilities name audio/mpeg, so a lookup for
        // that MIME type finds it.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build(),
        )
        // The two sizes are the input and output buffer sizes, and the lambda copies each input
        // buffer unchanged into its output.
        ShadowMediaCodec.addDecoder(
            "test.mp3.decoder",
            ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) },
        )
    }

    @After
    fun tearDown() {
        PlayerHub.ui = null
        PlayerHub.stopAndRelease(ctx)
    }

    private fun player(vararg extras: Pair<String, Any>): UniversalPlayerActivity {
        val intent = Intent(ctx, UniversalPlayerActivity::class.java)
        // Only String, Boolean, Int and ArrayList values are put; any other type is skipped, and
        // list items are turned into strings.
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is ArrayList<*> -> intent.putStringArrayListExtra(k, ArrayList(v.map { it.toString() }))
        }
        return Robolectric.buildActivity(UniversalPlayerActivity::class.java, intent).setup().get()
    }

    private fun waitFor(seconds: Int, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // idleFor also moves the looper clock on by 50 ms, so delayed main-thread posts come
            // due, while the sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            if (cond()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun radioStationPlaysAndPauses() {
        val st = RadioEngine.STATIONS.first()
        val act = player(
            "EXTRA_STREAM_URL" to st.streamUrl, "EXTRA_STREAM_TITLE" to st.nameEn, "EXTRA_IS_VIDEO" to false,
            "EXTRA_FILTER" to 3, "EXTRA_STREAM_KIND" to "radio", "EXTRA_ALT_URLS" to ArrayList(st.fallbackUrls),
        )
        assertTrue(waitFor(30) { PlayerHub.isPlaying() })
        assertEquals(st.streamUrl, PlayerHub.currentUrl)
        assertEquals("radio", PlayerHub.streamKind)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.btnRecordRadio).visibility)

        // One tap on the toggle should move the player from playing to paused.
        act.findViewById<View>(R.id.btnPlayPauseToggle).performClick()
        assertTrue(waitFor(5) { !PlayerHub.isPlaying() })
    }

    @Test
    fun podcastIdPlaysItsLatestEpisode() {
        player("EXTRA_PODCAST_ID" to "channel_b", "EXTRA_FILTER" to 2)
        assertTrue(waitFor(30) { PlayerHub.isPlaying() })
        // The stand-in's newest Channel B episode.
        assertEquals("https://sphinx.acast.com/p/open/s/651e9d60130f3400115df9a0/e/651e9d60-ep106/media.mp3", PlayerHub.currentUrl)
        assertEquals("podcast", PlayerHub.streamKind)
    }

    @Test
    fun tvChannelFallsBackToItsNextUrl() {
        // The !! throws if no channel has this id, which ends the test.
        val ch = LiveTvManager.findChannel("press_tv")!!
        val urls = LiveTvManager.uniquePlayUrls(ch)
        val act = player()
        // The stand-in has the first URL off air.
        act.playMedia(urls[0], ch.nameEn, true, urls.drop(1), false, "satellite")
        assertTrue(waitFor(40) { PlayerHub.isPlaying() })
        assertEquals(urls[1], PlayerHub.currentUrl)

        // A station with its first two URLs off air goes on to the third.
        val rj = RadioEngine.resolveById("rj")!!
        act.playMedia(rj.streamUrl, rj.nameEn, false, rj.fallbackUrls, false, "radio")
        // The wait holds until the station's second fallback, its third URL overall, is current
        // and playing.
        assertTrue(waitFor(40) { PlayerHub.currentUrl == rj.fallbackUrls[1] && PlayerHub.isPlaying() })
    }

    @Test
    fun aChannelListsItsVideosAndOnePlays() {
        val act = player()
        act.findViewById<View>(R.id.chipChannels).performClick()
        val rv = act.findViewById<RecyclerView>(R.id.rvMediaPlaylist)
        val adapter = rv.adapter as PlayableAdapter
        // indexOfFirst gives -1 when no item has the id sheyda, and that index then reaches
        // MediaUi.row.
        MediaUi.row(rv, adapter.snapshot().indexOfFirst { it.id == "sheyda" }).performClick()
        // The stand-in's uploads of that channel id (stubs/server/data/media/channels.json).
        assertTrue(waitFor(20) { adapter.snapshot().firstOrNull()?.id == "yt_shKhane0101" })
        assertEquals(listOf("yt_shKhane0101", "yt_shKhane0102", "yt_shSafar0201"), adapter.snapshot().map { it.id })

        // Row 1 is the second upload, so the played URL must contain its id.
        MediaUi.row(rv, 1).performClick()
        assertTrue(waitFor(30) { PlayerHub.isPlaying() })
        assertTrue(PlayerHub.currentUrl, PlayerHub.currentUrl.contains("shKhane0102"))
    }

    @Test
    fun playlistKeepsItsTracks() {
        val pl = PlaylistStore.create(ctx, "Road")
        // The second track names a kind while the first leaves it at its default, and both must
        // come back equal and in insertion order.
        PlaylistStore.addTrack(ctx, pl.id, PlaylistTrack("A", "https://a.example/1.mp3"))
        PlaylistStore.addTrack(ctx, pl.id, PlaylistTrack("B", "https://b.example/2", "radio"))
        val back = PlaylistStore.all(ctx).first { it.id == pl.id }
        assertEquals("Road", back.name)
        assertEquals(
            listOf(PlaylistTrack("A", "https://a.example/1.mp3"), PlaylistTrack("B", "https://b.example/2", "radio")),
            back.tracks,
        )
    }

    @Test
    fun radioWorldSearchListsStandInStations() {
        val act = player()
        val et = act.findViewById<EditText>(R.id.etRadioSearch)
        et.setText("jazz")
        // Firing the search editor action starts the query, as the keyboard's search key would.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val adapter = act.findViewById<RecyclerView>(R.id.rvMediaPlaylist).adapter as PlayableAdapter
        assertTrue(waitFor(20) { adapter.snapshot().any { it.title == "Smooth Jazz Lounge" } })
        val titles = adapter.snapshot().map { it.title }
        assertTrue("Jazz Radio Blues" in titles)
        // A station that does not match the query must not be in the list.
        assertFalse("Deep House Berlin" in titles)
    }
}
