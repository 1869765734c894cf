/*
 * Resolves a playable stream for a tapped chart row by trying resolvers in turn, then starts
 * playback and opens the player screen on the main handler. The first attempt depends on the
 * activity's play method and whether the track is foreign; if it yields neither an audio nor a
 * video URL, the general resolver runs, then a YouTube search. The posted block picks a play URL,
 * consumes a quota play, builds a playlist from the current chart and syncs it to PlayerHub before
 * playing. It can also queue a download of the same stream.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.widget.Toast

/** Row tap: resolves a playable stream, opens the player and optionally queues a download. */
internal class PlayTrackAction(
    private val track: ChartTrack,
    private val foreign: Boolean,
    private val activity: ChartsHubActivity,
    private val alsoDownload: Boolean,
) : Runnable {
    /**
     * A blank searchQuery falls back to artist then title, e.g. artist "A", title "B" gives "A B".
     */
    override fun run() {            val q = track.searchQuery.ifBlank { "${track.artist} ${track.title}" }.trim()
            var vid = PlayResolveEngine.extractYoutubeVideoId(track.videoId, track.id, q)
            val preview = track.previewUrl.takeIf { PlayResolveEngine.isFullDirectAudio(it) }.orEmpty()
            // section is true only for non-foreign Persian-region tracks that lack an 11-character
            // video id.
            val section = !foreign && track.region.equals("persian", ignoreCase = true) && vid.length != 11
            // The portal resolvers are chosen by play method, and foreign tracks also accept
            // "muzrecord" with foreignOnly set; otherwise an 11-character id goes to
            // streamsForVideoId, and any other case starts at null so the fallbacks below run.
            var streams: ResolvedStream? = when {
                !foreign && (activity.activePlayMethod == "mp3" || activity.activePlayMethod == "portal") ->
                    DirectMp3Portals.resolve(track.title, track.artist)
                foreign && (activity.activePlayMethod == "mp3" || activity.activePlayMethod == "portal" || activity.activePlayMethod == "muzrecord") ->
                    DirectMp3Portals.resolve(track.title, track.artist, foreignOnly = true)
                vid.length == 11 -> PlayResolveEngine.streamsForVideoId(vid, activity.activePlayMethod)
                else -> null
            }
            // A result counts as empty only when both the audio and video URLs are null or blank,
            // which includes a null streams.
            if (streams?.audioUrl.isNullOrBlank() && streams?.videoUrl.isNullOrBlank()) {
                streams = PlayResolveEngine.resolve(track.title, track.artist, vid, preview, q, section, activity.activePlayMethod, forceForeign = foreign)
            }
            if (streams?.audioUrl.isNullOrBlank() && streams?.videoUrl.isNullOrBlank()) {
                streams = PlayResolveEngine.resolveViaYoutubeSearch(track, activity.activePlayMethod)
            }
            val stream = streams
            activity.mainHandler.post {
                // Audio is dropped if it is blank, a preview clip or a manifest URL, so playUrl
                // falls to hlsUrl and then video; e.g. a preview audio with no HLS but a video URL
                // plays the video.
                val audio = stream?.audioUrl?.takeUnless {
                    it.isBlank() || PlayResolveEngine.isPreviewClip(it) || PlayResolveEngine.isManifestUrl(it)
                }
                val video = stream?.videoUrl?.takeIf { it.isNotBlank() }
                val playUrl = audio ?: stream?.hlsUrl ?: video
                if (stream == null || playUrl.isNullOrBlank()) {
                    Toast.makeText(
                        activity,
                        if (activity.isEn) "Could not find this row: ${track.title}. VPN on, tap the same song again."
                        else "همین ردیف پیدا نشد: ${track.title}. VPN روشن، دوباره همین آهنگ.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@post
                }
                // Quota errors are swallowed so a failed count never blocks playback.
                try { ChartQuotaStore.consumePlay(activity) } catch (_: Exception) {}
                try { activity.refreshQuota() } catch (_: Exception) {}
                val title = "${track.title} — ${track.artist}"
                PlayerHub.httpReferer = PlayerHub.refererForMedia(playUrl)
                // True only when video exists and no usable audio does.
                val isVideo = video != null && audio == null
                // The queue comes from the full chart list, then the last list, then just this
                // track.
                val chartList = activity.lastTracksFull.ifEmpty { activity.lastTracks }
                    .ifEmpty { listOf(track) }
                val ytQueue = chartList.map { t ->
                    val qq = t.searchQuery.ifBlank { "${t.artist} ${t.title}" }
                    val vv = PlayResolveEngine.extractYoutubeVideoId(t.videoId, t.id, qq)
                    val url = when {
                        t.id == track.id || (t.title == track.title && t.artist == track.artist) -> playUrl
                        PlayResolveEngine.isFullDirectAudio(t.previewUrl) -> t.previewUrl
                        vv.length == 11 -> "yt://$vv"
                        else -> ""
                    }
                    PlayableItem(
                        if (vv.length == 11) "yt_$vv" else t.id,
                        t.title,
                        t.artist,
                        "CHART",
                        "🎵",
                        url,
                        isVideo = false,
                        isVip = false,
                    )
                }
                // The start index is matched by title and artist and falls back to 0 when no item
                // matches.
                val idx = ytQueue.indexOfFirst { it.title == track.title && it.subtitle == track.artist }
                PlayerHub.syncPlaylist(ytQueue, if (idx >= 0) idx else 0)
                try {
                    // If playUrl throws, the same URL is retried through playAnyStream.
                    PlayerHub.playUrl(activity, playUrl, title, isVideo, "chart")
                } catch (_: Exception) {
                    PlayerHub.playAnyStream(activity, playUrl, title)
                }
                try { DailyTaskEngine.markProgress(activity, "d_chart") } catch (_: Exception) {}
                // The cover comes from the track, then the stream thumbnail, then an empty string.
                val cover = track.cover?.takeIf { it.isNotBlank() }
                    ?: stream.thumbnail.orEmpty()
                // The player screen is started after playback has begun and gets the same URL,
                // title, video flag and kind as extras.
                activity.startActivity(
                    Intent(activity, UniversalPlayerActivity::class.java).apply {
                        putExtra("EXTRA_STREAM_URL", playUrl)
                        putExtra("EXTRA_STREAM_TITLE", title)
                        putExtra("EXTRA_IS_VIDEO", isVideo)
                        putExtra("EXTRA_STREAM_KIND", "chart")
                        putExtra("EXTRA_COVER_URL", cover)
                    }
                )
                if (alsoDownload && stream != null) {
                    activity.queueChartDownload(track, stream)
                }
            }
    }
}
