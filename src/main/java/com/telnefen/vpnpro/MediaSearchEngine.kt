/*
 * Builds lists of MediaItem cards from music charts and from several web search sources. The
 * trending functions take chart tracks from MusicChartEngine or LiveChartClient and map them
 * through chartTracksToMedia, adding the day of the year to each card. searchAsync runs the
 * sources chosen by a MediaSourceFilter on a shared pool of six threads. A failure in one source
 * does not stop the others. It adds fallback items when fewer than two results come back and
 * removes duplicates before calling back. Callers then use needsStreamResolve and resolveQueryFor
 * to decide whether a card's URL can be played directly or must first be resolved from a query.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object MediaSearchEngine {

    /**
     * Shared by every searchAsync call, with one task per search, so at most six searches run at
     * once and later ones wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(6)

    /**
     * Today's trending tracks from the chart feed, turned into media items.
     */
    fun trendingToday(page: Int = 0, pageSize: Int = 20): List<MediaItem> {
        // The day of the year (1 to 366) in the default time zone is built into card ids and
        // labels, so the same chart track gets a new id each day.
        val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
        val tracks = MusicChartEngine.pulseFeed(page, pageSize)
        return chartTracksToMedia(tracks, day)
    }

    /** Live chart pool; later pages are topped up with extra trends, falling back to the chart feed. */
    fun trendingLive(page: Int = 0, pageSize: Int = 20): List<MediaItem> {
        val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
        // A failure in the live pool gives an empty list instead of an exception, so the
        // chart-feed fallback below can still run.
        val seed = try {
            LiveChartClient.pulseLivePool()
        } catch (_: Exception) {
            emptyList()
        }
        val pool = ArrayList(seed)
        // This is the first index of the requested page, and a negative page counts as page 0. For
        // example, page 2 with pageSize 20 gives start 40.
        val start = (page.coerceAtLeast(0) * pageSize).coerceAtLeast(0)
        // Extra trends are fetched only after the first page, and only when the pool cannot fill
        // the page. For example, a pool of 50 with page 2 of size 20 leaves 10 entries after index
        // 40, which is fewer than 20, so extras are fetched.
        if (page > 0 && (start >= pool.size || pool.size - start < pageSize)) {
            val extra = try {
                LiveChartClient.fetchTrendExtra(page)
            } catch (_: Exception) {
                emptyList()
            }
            // The key is the trimmed, lowercased "title|artist". It is seeded from the pool so
            // that extras repeating a pool track are dropped, and keys of three characters or
            // fewer, such as "|" when both fields are blank, are never added.
            val seen = pool.map { it.title.trim().lowercase() + "|" + it.artist.trim().lowercase() }.toMutableSet()
            extra.forEach { t ->
                val k = t.title.trim().lowercase() + "|" + t.artist.trim().lowercase()
                if (k.length > 3 && seen.add(k)) pool.add(t)
            }
        }
        // A start at or past the end of the pool gives an empty slice, which triggers the
        // chart-feed fallback below.
        val tracks = pool.drop(start.coerceAtMost(pool.size)).take(pageSize)
        // The fallback page comes straight from the chart feed and is not checked for duplicates
        // against the pool.
        val slice = tracks.ifEmpty {
            MusicChartEngine.pulseFeed(page, pageSize)
        }
        return chartTracksToMedia(slice, day)
    }

    /**
     * The preview URL is kept only when PlayResolveEngine.isFullDirectAudio accepts it; otherwise
     * both download URLs are empty and the label reads "YT→MP3". A YouTube id of exactly 11
     * characters is put into the card id and used as playQuery. For example, id abcdefghijk on day
     * 45 gives "pulse_yt_abcdefghijk_d45". Without such an id, playQuery is the track's
     * searchQuery, or "artist title" when that is blank. Tracks whose region is "persian" or whose
     * platform names radiojavan (case ignored) are marked with source radiojavan.
     */
    private fun chartTracksToMedia(tracks: List<ChartTrack>, day: Int): List<MediaItem> {
        return tracks.map { tr ->
            val mp3 = tr.previewUrl?.takeIf { PlayResolveEngine.isFullDirectAudio(it) }.orEmpty()
            val ytId = PlayResolveEngine.extractYoutubeVideoId(tr.videoId, tr.id, tr.searchQuery)
            val uid = if (ytId.length == 11) "pulse_yt_${ytId}_d$day" else "pulse_${tr.id}_d$day"
            MediaItem(
                id = uid,
                title = tr.title,
                artist = tr.artist,
                source = if (tr.region.equals("persian", true) || tr.platform.contains("radiojavan", true))
                    "radiojavan" else "trend",
                platformTitle = "TREND D$day · ${tr.platform}",
                durationLabel = if (mp3.isNotBlank()) "MP3" else "YT→MP3",
                coverUrl = tr.cover.orEmpty(),
                downloadUrl128 = mp3,
                downloadUrl320 = mp3,
                subtitle = "Daily Trend Music · rotates every day · Load more in Charts",
                playQuery = if (ytId.length == 11) ytId else tr.searchQuery.ifBlank { "${tr.artist} ${tr.title}" },
                youtubeVideoId = ytId,
            )
        }
    }

    /** First page of today's trending tracks. */
    val TRENDING_PREVIEWS: List<MediaItem>
        get() = trendingToday(0, 24)

    /**
     * Builds a Radio Javan direct-MP3 card that uses the same URL for both qualities, with "artist
     * title" as the play query.
     */
    private fun trend(
        id: String,
        title: String,
        artist: String,
        mp3: String,
        thumb: String,
    ) = MediaItem(
        id = id,
        title = title,
        artist = artist,
        source = "radiojavan",
        platformTitle = "Radio Javan HQ",
        durationLabel = "MP3",
        coverUrl = thumb,
        downloadUrl128 = mp3,
        downloadUrl320 = mp3,
        subtitle = "Direct MP3 · Play / Download ready",
        playQuery = "$artist $title",
    )

    fun needsStreamResolve(item: MediaItem): Boolean {
        val u = item.downloadUrl320.ifBlank { item.downloadUrl128 }
        if (u.isBlank() || u.startsWith("resolve://")) return true
        if (u.contains("freemusicarchive", ignoreCase = true)) return true
        if (u.contains("gtv-videos-bucket", ignoreCase = true)) return true
        if (u.contains("ForBiggerBlazes", ignoreCase = true)) return true
        if (PlayResolveEngine.isPreviewClip(u)) return true
        if (!PlayResolveEngine.isFullDirectAudio(u)) return true
        return false
    }

    /**
     * YouTube cards store the video id in playQuery, so for them the query returned here is that
     * id rather than the artist and title text.
     */
    fun resolveQueryFor(item: MediaItem): String {
        return item.playQuery?.takeIf { it.isNotBlank() }
            ?: "${item.artist} ${item.title}".trim()
    }

    /**
     * Searches the sources selected by [filter] on a background thread and delivers
     * de-duplicated results; a blank query returns today's trending previews.
     */
    fun searchAsync(
        ctx: Context,
        query: String,
        filter: MediaSourceFilter = MediaSourceFilter.ALL,
        onResult: (List<MediaItem>) -> Unit,
    ) {
        // A blank query is answered on the caller's thread, and reading TRENDING_PREVIEWS calls
        // trendingToday(0, 24) again on every read. Non-blank queries call onResult on a pool
        // thread instead.
        val q = query.trim()
        if (q.isBlank()) {
            onResult(TRENDING_PREVIEWS)
            return
        }
        executor.execute {
            // This list belongs only to this task. The sources are appended in a fixed order, and
            // that order sets which copy survives de-duplication at the end.
            val results = mutableListOf<MediaItem>()
            // Each source has its own try block, so if one portal fails the sources after it still
            // run.
            if (filter == MediaSourceFilter.ALL || filter == MediaSourceFilter.IRANIAN_SITES) {
                try { results.addAll(searchIranianMusicPortal(q)) } catch (_: Exception) { }
                try { results.addAll(DirectMp3Portals.searchMediaItems(q, 16, false)) } catch (_: Exception) { }
            }
            // Only the YOUTUBE filter adds muzrecord items, and they come before the aggregator
            // results.
            if (filter == MediaSourceFilter.YOUTUBE) {
                try { results.addAll(DirectMp3Portals.searchMuzrecordItems(q, 8)) } catch (_: Exception) { }
            }
            if (filter == MediaSourceFilter.ALL || filter == MediaSourceFilter.YOUTUBE) {
                try {
                    val ytItems = searchYouTubeAggregator(q)
                    // The quota store caps the number of YouTube results, and a limit of
                    // Int.MAX_VALUE means no cap.
                    val limit = YtSearchQuotaStore.resultLimit(ctx)
                    results.addAll(if (limit == Int.MAX_VALUE) ytItems else ytItems.take(limit))
                } catch (_: Exception) { }
            }
            // One try block wraps the whole loop, so an exception while reading the stored sources
            // drops every custom result.
            if (filter == MediaSourceFilter.VIP_CUSTOM) {
                try {
                    val customSources = CustomMediaSourceStore.getCustomSources(ctx)
                    customSources.filter { it.isEnabled }.forEach { source ->
                        results.addAll(searchCustomSource(source, q))
                    }
                } catch (_: Exception) { }
            }
            // The fallbacks run only when the sources gave fewer than two items. Under ALL, a
            // single result gets no fallback, because stub items are added only when the list is
            // empty.
            if (results.size < 2) {
                if (filter == MediaSourceFilter.YOUTUBE) {
                    try {
                        // A resolved stream is put at index 0, and its id uses the current time,
                        // so the same query gives a different id on each search.
                        val yt = YoutubeStreamResolver.resolve(q)
                        if (yt != null && !yt.audioUrl.isNullOrBlank()) {
                            results.add(
                                0,
                                MediaItem(
                                    id = "yt_resolved_${System.currentTimeMillis()}",
                                    title = yt.title?.takeIf { it.isNotBlank() } ?: "$q (YouTube→MP3)",
                                    artist = yt.uploader?.takeIf { it.isNotBlank() } ?: "YouTube",
                                    source = "youtube",
                                    platformTitle = "YouTube→MP3",
                                    durationLabel = "—",
                                    coverUrl = yt.thumbnail?.takeIf { it.isNotBlank() }
                                        ?: "https://images.unsplash.com/photo-1518709268805-4e9042af9f23?w=200",
                                    downloadUrl128 = yt.audioUrl,
                                    downloadUrl320 = yt.audioUrl,
                                    videoUrl = yt.videoUrl,
                                    subtitle = "Live resolved audio · play or download",
                                    playQuery = null,
                                ),
                            )
                        }
                    } catch (_: Exception) { }
                }
                // The YOUTUBE filter never gets stub items, so it can deliver an empty list.
                if (results.isEmpty() && filter != MediaSourceFilter.YOUTUBE) {
                    results.addAll(Mp3PortalBank.stubItems(ctx, q, null, 40))
                }
            }
            // Duplicates share the key "id|source|title". HashSet.add returns false for a key it
            // already holds, so only the first copy is kept and the original order stays.
            val seen = HashSet<String>()
            onResult(
                results.filter { m ->
                    val key = "${m.id}|${m.source}|${m.title}"
                    seen.add(key)
                },
            )
        }
    }

    /**
     * Queries shorter than two characters give no cards. take(20) drops the 21st portal, MP3.TJ.
     * Each card has blank URLs, so needsStreamResolve returns true for it and playback goes
     * through the query. The list index keeps the card ids distinct.
     */
    private fun portalSourceCards(query: String): List<MediaItem> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        return IRANIAN_PORTALS.take(20).mapIndexed { idx, (id, name, thumb) ->
            MediaItem(
                id = "ir_portal_${id}_$idx",
                title = q,
                artist = name,
                source = id,
                platformTitle = "🇮🇷 $name",
                durationLabel = "MP3",
                coverUrl = thumb,
                downloadUrl128 = "",
                downloadUrl320 = "",
                videoUrl = null,
                subtitle = "Iranian MP3 portal · $name · tap to resolve",
                playQuery = q,
            )
        }
    }

    /**
     * Tries the two endpoints in order and stops at the first one that yields tracks. Opening the
     * connection happens outside the try block, so an IOException there reaches the caller, while
     * failures after that point move on to the next endpoint.
     */
    @Throws(IOException::class)
    private fun searchIranianMusicPortal(query: String): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        val encoded = java.net.URLEncoder.encode(query, "UTF-8")
        val endpoints = listOf(
            "https://www.radiojavan.com/api2/search?query=$encoded",
            "https://api-rj.app/api2/search?query=$encoded",
        )
        for (apiUrl in endpoints) {
            val conn = URL(apiUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13) PersianVpn/3.1",
            )
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Referer", "https://www.radiojavan.com/")
            try {
                val code = conn.responseCode
                // A continue inside the try block still runs the finally block, so the connection
                // is disconnected before the next endpoint is tried.
                if (code !in 200..299) continue
                val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    .use { it.readText() }
                // A body that does not start with "{", such as an HTML page, is skipped without
                // trying to parse it.
                if (!text.trimStart().startsWith("{")) continue
                val json = JSONObject(text)
                // Try each known result array until one yields tracks
                for (key in listOf("mp3s", "songs", "results", "top")) {
                    val arr = json.optJSONArray(key) ?: continue
                    // At most the first 20 entries of each array are read.
                    for (i in 0 until arr.length().coerceAtMost(20)) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val type = obj.optString("type", "")
                        // Artist and profile entries are skipped because they are not playable
                        // tracks.
                        if (type.equals("artist", true) || type.equals("profile", true)) continue
                        // Entries with no recognized audio link are skipped.
                        val link = firstMp3Link(obj) ?: continue
                        val title = obj.optString("song", obj.optString("title", "Track")).ifBlank { "Track" }
                        val artistName = obj.optString("artist", "Artist").ifBlank { "Artist" }
                        val thumb = obj.optString(
                            "photo",
                            obj.optString(
                                "thumbnail",
                                "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200",
                            ),
                        )
                        // The low-quality URL falls back to the link that was found. The
                        // high-quality URL tries hq_link, then link, then the found link.
                        val lq = obj.optString("lq_link", link).ifBlank { link }
                        val hq = obj.optString("hq_link", "").ifBlank { obj.optString("link", "").ifBlank { link } }
                        out.add(
                            MediaItem(
                                id = "rj_${obj.optString("id", i.toString())}",
                                title = title,
                                artist = artistName,
                                source = "radiojavan",
                                platformTitle = "Radio Javan HQ",
                                durationLabel = "MP3",
                                coverUrl = thumb,
                                downloadUrl128 = lq,
                                downloadUrl320 = hq.ifBlank { link },
                                videoUrl = null,
                                subtitle = "Radio Javan direct · $title — $artistName",
                                playQuery = null,
                            ),
                        )
                    }
                    // Once one array has given cards, the remaining array keys are ignored.
                    if (out.isNotEmpty()) break
                }
                if (out.isNotEmpty()) break
            } catch (_: Exception) {
            } finally {
                conn.disconnect()
            }
        }
        // Cards whose id fell back to the array index can repeat, and distinctBy keeps the first
        // card with each id.
        return out.distinctBy { it.id }
    }

    /**
     * Innertube is tried first, and Piped only when Innertube returns an empty list; exceptions
     * from either go to searchAsync's try block. The cards have blank URLs, so they are resolved
     * later using the video id in playQuery.
     */
    private fun searchYouTubeAggregator(query: String): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        val videos = YoutubeInnertubeClient.searchVideos(query, 12).ifEmpty {
            PipedClient.searchVideos(query, 12)
        }
        videos.forEach { v ->
            out.add(
                MediaItem(
                    id = "yt_${v.videoId}",
                    title = v.title,
                    artist = v.uploader?.takeIf { it.isNotBlank() } ?: "YouTube",
                    source = "youtube",
                    platformTitle = "YouTube→MP3",
                    durationLabel = if (v.durationSec > 0) {
                        // Minutes are not wrapped into hours. For example, 245 seconds gives
                        // "04:05" and 3725 seconds gives "62:05".
                        String.format("%02d:%02d", v.durationSec / 60, v.durationSec % 60)
                    } else {
                        "—"
                    },
                    coverUrl = v.thumbnail?.takeIf { it.isNotBlank() }
                        ?: "https://i.ytimg.com/vi/${v.videoId}/hqdefault.jpg",
                    downloadUrl128 = "",
                    downloadUrl320 = "",
                    videoUrl = null,
                    subtitle = "Tap Play/Download — full YouTube stream",
                    playQuery = v.videoId,
                    youtubeVideoId = v.videoId,
                ),
            )
        }
        return out
    }

    /**
     * Checks the keys in the listed order and returns the first non-blank value that contains one
     * of the audio markers (case ignored), or null if none does. An hls_link value counts only if
     * it also contains a marker.
     */
    private fun firstMp3Link(obj: JSONObject): String? {
        listOf("link", "hq_link", "lq_link", "mp3", "hq", "lq", "media_url", "audio", "url", "hls_link")
            .forEach { key ->
                val v = obj.optString(key, "")
                if (v.isNotBlank() && (
                        v.contains(".mp3", true) ||
                            v.contains(".m4a", true) ||
                            v.contains("media-rj", true) ||
                            v.contains("host1.media", true) ||
                            v.contains("host2.media", true)
                        )
                ) {
                    return v
                }
            }
        return null
    }

    /**
     * Sends no request. It builds one placeholder card per source from the query, with blank URLs,
     * so playback has to go through stream resolution using playQuery. The id includes the current
     * time, so it differs between searches.
     */
    private fun searchCustomSource(
        source: CustomMediaSource,
        query: String,
    ): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        try {
            val encoded = java.net.URLEncoder.encode(query, "UTF-8")
            val url = source.searchUrlPattern.replace("%s", encoded)
            out.add(
                MediaItem(
                    id = "custom_${source.id}_${System.currentTimeMillis()}",
                    title = query,
                    artist = source.name,
                    source = "custom",
                    platformTitle = "⭐ ${source.name}",
                    durationLabel = "…",
                    coverUrl = "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200",
                    downloadUrl128 = "",
                    downloadUrl320 = "",
                    videoUrl = null,
                    subtitle = "Resolve via stream · ${source.name}",
                    playQuery = query,
                ),
            )
            if (url.isBlank()) return out
        } catch (_: Exception) { }
        return out
    }

    /**
     * Each triple holds a source id, a display name and a cover image URL, in that order, and
     * portalSourceCards unpacks them in that order.
     */
    val IRANIAN_PORTALS: List<Triple<String, String, String>> = listOf(
        Triple("radiojavan", "Radio Javan", "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200"),
        Triple("ganja2music", "Ganja2Music", "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=200"),
        Triple("musicfa", "MusicFa", "https://images.unsplash.com/photo-1465847899084-d164df4dedc6?w=200"),
        Triple("popmusic", "Pop-Music.ir", "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=200"),
        Triple("upmusics", "UpMusics", "https://images.unsplash.com/photo-1501386761578-eac5c94b800a?w=200"),
        Triple("nex1music", "Nex1Music", "https://images.unsplash.com/photo-1493225457124-a3eb161ffa5f?w=200"),
        Triple("beeptunes", "BeepTunes", "https://images.unsplash.com/photo-1514320291840-309542f0454e?w=200"),
        Triple("nicmusic", "NicMusic", "https://images.unsplash.com/photo-1487180144351-b8472da7d491?w=200"),
        Triple("musicdel", "MusicDel", "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=200"),
        Triple("download1music", "Download1Music", "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=200"),
        Triple("mybia2music", "MyBia2Music", "https://images.unsplash.com/photo-1465847899084-d164df4dedc6?w=200"),
        Triple("avanmusic", "AvanMusic", "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=200"),
        Triple("musicema", "Musicema", "https://images.unsplash.com/photo-1501386761578-eac5c94b800a?w=200"),
        Triple("navahang", "Navahang", "https://images.unsplash.com/photo-1514320291840-309542f0454e?w=200"),
        Triple("ritmon", "Ritmon", "https://images.unsplash.com/photo-1459749411175-04bf5296774d?w=200"),
        Triple("wikisound", "WikiSound", "https://images.unsplash.com/photo-1459749411175-04bf5296774d?w=200"),
        Triple("persianrap", "PersianRap", "https://images.unsplash.com/photo-1487180144351-b8472da7d491?w=200"),
        Triple("tikmusics", "TikMusics", "https://images.unsplash.com/photo-1571330735066-cec8e02e0c1a?w=200"),
        Triple("djmixfa", "DJ Mix FA", "https://images.unsplash.com/photo-1571330735066-cec8e02e0c1a?w=200"),
        Triple("remixland", "RemixLand", "https://images.unsplash.com/photo-1493225457124-a3eb161ffa5f?w=200"),
        Triple("mp3tj", "MP3.TJ", "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=200"),
    )
}
