/*
 * Fetches music and topic charts from several public sources and turns each result into ChartTrack
 * rows. The sources are Apple's RSS feeds, iTunes search, Deezer's API, Kworb HTML pages,
 * RadioJavan search, Google Trends RSS, and YouTube searches through YoutubeInnertubeClient with
 * PipedClient as fallback. fetch is the main entry: it normalizes the genre, checks a per-day
 * in-memory cache, sends the chart key to one private fetcher, then renumbers ranks and stamps the
 * key as source. Most fetchers call httpGet, reject bodies that do not look like JSON or match
 * HTML with regexes, and build rows through track, fromYt or ChartTrack directly. Combined sources
 * pass through mergeUnique, which drops repeated title-artist pairs; the cache map is the only
 * mutable state.
 */
package com.telnefen.vpnpro

import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Real live charts: Apple Music, iTunes RSS, Deezer, Spotify (Kworb), YouTube (Kworb). */
object LiveChartClient {
    /**
     * Applied separately to connect and to read in httpGet, in milliseconds, so one request can
     * wait up to about 24 seconds in total.
     */
    private const val TIMEOUT = 12_000
    /**
     * Cache lifetime is 20 * 60,000 ms = 1,200,000 ms, which is twenty minutes; fetch refetches a
     * row older than this.
     */
    private const val TTL_MS = 20 * 60_000L
    /**
     * Sent as the User-Agent header on every httpGet request, so each source receives a mobile
     * browser string.
     */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    /**
     * One cached chart result: at is the wall-clock millisecond time it was stored and day is the
     * yyyyMMdd stamp from todayStamp; day has an empty default, but fetch always passes the stamp.
     */
    private data class CacheRow(val at: Long, val tracks: List<ChartTrack>, val day: String = "")
    /**
     * Keyed by chartKey|genre|day. Entries are removed only by invalidateAll, so rows from earlier
     * days stay in memory but stop matching once the stamp changes.
     */
    private val cache = ConcurrentHashMap<String, CacheRow>()

    /**
     * Drops every cached chart, so the next fetch for any key goes back to the network.
     */
    fun invalidateAll() {
        cache.clear()
    }

    /**
     * Builds a new SimpleDateFormat on each call in the default time zone, so no formatter
     * instance is shared between threads.
     */
    private fun todayStamp(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Returns the ranked rows for one chart key and genre, serving the cache when it can. An
     * unknown chartKey yields an empty list. Any exception from a fetcher is swallowed and gives
     * an empty list. Empty results are never cached, so a failed source is retried on the next
     * call instead of being held for twenty minutes.
     */
    fun fetch(chartKey: String, genre: String = "all"): List<ChartTrack> {
        // For example "  Rock " becomes "rock" and a blank genre becomes "all", so differently
        // typed inputs share one cache slot.
        val g = genre.trim().lowercase(Locale.ROOT).ifBlank { "all" }
        val day = todayStamp()
        // Putting the day in the key means a row stored at 23:50 is not served after midnight,
        // even though its TTL has not run out.
        val ck = "$chartKey|$g|$day"
        cache[ck]?.let { row ->
            val sameDay = row.day == day
            // A hit needs the same day, an age under TTL_MS and a non-empty list; a row stored 19
            // minutes ago is served, while one stored 21 minutes ago falls through to a refetch.
            if (sameDay && System.currentTimeMillis() - row.at < TTL_MS && row.tracks.isNotEmpty()) {
                return row.tracks
            }
        }
        val live = try {
            // Several keys share a fetcher. persian_today, persian_week and the three
            // persian_month_* keys all call fetchPersian. english_today, english_week, top_trend
            // and trend call fetchTrend. top_global and top_shazam_global call fetchShazamGlobal.
            // Such keys differ only in their source tag and cache slot.
            when (chartKey) {
                "ai_news" -> fetchAiNews(g)
                "top_global" -> fetchShazamGlobal(g)
                "top_shazam_global" -> fetchShazamGlobal(g)
                "top_shazam" -> fetchShazam("us", g)
                "top_spotify" -> fetchSpotify(g)
                "top_apple" -> fetchApple("us", g, "apple")
                "top_billboard" -> fetchApple("us", g, "billboard")
                "top_amazon" -> fetchApple("us", g, "amazon")
                "top_deezer" -> fetchDeezer(g)
                "top_tiktok" -> fetchTikTok(g)
                "top_instagram" -> fetchInstagram(g)
                "top_reels" -> fetchViralReels(g)
                "top_ai_week" -> fetchAiMusicWeek(g)
                "persian_subject", "trend_subject" -> fetchIranSubjects(g)
                "english_today" -> fetchTrend(g)
                "persian_today" -> fetchPersian(g)
                "persian_week" -> fetchPersian(g)
                "persian_ai" -> fetchPersianAi(g)
                "english_week" -> fetchTrend(g)
                "persian_month_listen" -> fetchPersian(g)
                "persian_month_search" -> fetchPersian(g)
                "persian_month_download" -> fetchPersian(g)
                "top_youtube" -> fetchYoutube(g)
                "top_trend" -> fetchTrend(g)
                "trend" -> fetchTrend(g)
                else -> emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
        // Ranks become the list position starting at 1, replacing any rank the fetcher set such as
        // Kworb's chart position, and source becomes the requested chart key instead of the
        // platform tag.
        val tagged = live.mapIndexed { i, t ->
            t.copy(rank = i + 1, source = chartKey)
        }
        if (tagged.isNotEmpty()) {
            cache[ck] = CacheRow(System.currentTimeMillis(), tagged, day)
        }
        return tagged
    }

    /** Paged trend search; each page uses the next query from a fixed list. */
    fun fetchTrendExtra(page: Int): List<ChartTrack> {
        // Queries cycle with the page number; these results are neither cached nor filtered by
        // genre.
        val queries = listOf(
            "official audio trending this week",
            "top songs 2026 official audio",
            "new music this week official audio",
            "billboard hot 100 official audio",
            "viral songs official audio 2026",
            "shazam top 50 official audio",
            "آهنگ ترند این هفته",
            "persian pop official audio",
        )
        // Page is clamped to at least 1 and wrapped by the list size: page 1 uses index 0, page 8
        // index 7, page 9 wraps back to index 0, and page 0 or a negative page also uses index 0.
        val q = queries[(page.coerceAtLeast(1) - 1) % queries.size]
        // An empty Innertube result falls back to Piped, and an exception from either client gives
        // an empty page.
        val hits = try {
            YoutubeInnertubeClient.searchVideos(q, 20).ifEmpty {
                PipedClient.searchVideos(q, 20)
            }
        } catch (_: Exception) {
            emptyList()
        }
        // Each video becomes an audio row (playVideo false) tagged trend and ranked by its
        // position.
        return hits.mapIndexed { i, v -> fromYt(v, i + 1, "trend", false) }
    }

    /** Live chart pool merged with the engine's pulse feed, de-duplicated. */
    fun pulseLivePool(): List<ChartTrack> {
        // Four fetch calls are concatenated in order: Persian today, English today, US Shazam and
        // Kworb YouTube. Each goes through fetch, so they use and fill its cache.
        val live = try {
            fetch("persian_today") + fetch("english_today") + fetch("top_shazam") +
                fetch("top_youtube")
        } catch (_: Exception) {
            emptyList()
        }
        // Rows from MusicChartEngine.pulseFeed are appended after the live rows; if that call
        // throws, only the live rows remain.
        val stub = try {
            MusicChartEngine.pulseFeed(0, 400)
        } catch (_: Exception) {
            emptyList()
        }
        // Live rows come first, so a title-artist pair present in both keeps the live version, and
        // ranks are renumbered across the whole pool.
        return mergeUnique(live + stub)
    }

    /** YouTube song search (Innertube, Piped as fallback). */
    fun searchSongs(query: String, limit: Int = 80): List<ChartTrack> {
        val q = query.trim()
        // A query shorter than two characters after trimming returns nothing, without any network
        // call.
        if (q.length < 2) return emptyList()
        val out = ArrayList<ChartTrack>()
        // The text official audio is appended to the query; rank is the running list size plus
        // one.
        for (v in YoutubeInnertubeClient.searchVideos("$q official audio", limit)) {
            out += fromYt(v, out.size + 1, "search", false)
        }
        // Piped is queried only when Innertube returned no videos at all, not to top up a short
        // list. Nothing here catches exceptions, so a client failure reaches the caller.
        if (out.isEmpty()) {
            for (v in PipedClient.searchVideos("$q official audio", limit)) {
                out += fromYt(v, out.size + 1, "search", false)
            }
        }
        return out
    }

    /**
     * Finds songs by one artist. It prefers RadioJavan search when PlayResolveEngine treats the
     * name as Persian context, otherwise it uses YouTube search. Every returned row has artist
     * overwritten with the untrimmed input string, and platform and source set to artist.
     */
    fun searchArtistSongs(artist: String, limit: Int = 200): List<ChartTrack> {
        val q = artist.trim()
        if (q.length < 2) return emptyList()
        if (PlayResolveEngine.isPersianContext(q, q, "persian")) {
            val rj = searchRj(q)
            if (rj.isNotEmpty()) {
                return rj.take(limit).map {
                    it.copy(artist = artist, platform = "artist", source = "artist")
                }
            }
        }
        // This YouTube path runs when the name is not treated as Persian or when RadioJavan
        // returned nothing.
        return searchSongs("$q official audio", limit).map {
            it.copy(artist = artist, platform = "artist", source = "artist")
        }
    }

    /**
     * Resolves an album query to its tracks. It tries Deezer album search, then iTunes album
     * lookup, then a YouTube search for full album; the first non-empty source wins and later ones
     * are not called.
     */
    fun searchAlbumTracks(query: String, limit: Int = 200): List<ChartTrack> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val dz = deezerAlbumTracks(q, limit)
        if (dz.isNotEmpty()) return dz
        val itunes = itunesAlbumTracks(q, limit)
        if (itunes.isNotEmpty()) return itunes
        // Only this YouTube fallback is relabelled here; Deezer and iTunes rows already carry
        // album as platform and source from their parsers.
        return searchSongs("$q full album", limit).map {
            it.copy(platform = "album", source = "album")
        }
    }

    /**
     * Searches YouTube for movies, returning rows marked for video playback with genre movie.
     */
    fun searchMovies(query: String, limit: Int = 25): List<ChartTrack> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        // A query that already contains movie (any case) or either Persian keyword is sent
        // unchanged; any other query gets full movie appended, so "inception" becomes "inception
        // full movie".
        val needle = if (q.contains("فیلم") || q.contains("movie", true) || q.contains("سریال")) {
            q
        } else {
            "$q full movie"
        }
        val out = ArrayList<ChartTrack>()
        for (v in YoutubeInnertubeClient.searchVideos(needle, limit)) {
            out += fromYt(v, out.size + 1, "movie", true)
        }
        // Same fallback rule as searchSongs: Piped is used only when Innertube returned an empty
        // list.
        if (out.isEmpty()) {
            for (v in PipedClient.searchVideos(needle, limit)) {
                out += fromYt(v, out.size + 1, "movie", true)
            }
        }
        return out
    }

    /**
     * Converts a YouTube search hit into a ChartTrack. A title such as "Artist - Song - Live" is
     * split once on the first " - ", giving artist "Artist" and title "Song - Live". A non-blank
     * uploader still replaces the split artist. A title with no separator keeps the whole title,
     * with YouTube as the artist.
     */
    private fun fromYt(
        v: com.telnefen.vpnpro.ChannelVideo,
        rank: Int,
        platform: String,
        playVideo: Boolean,
    ): ChartTrack {
        val parts = v.title.split(" - ", limit = 2)
        val artist = v.uploader.ifBlank {
            if (parts.size > 1) parts[0] else "YouTube"
        }
        val title = if (parts.size > 1) parts[1] else v.title
        // The yt_ prefix keeps these ids apart from other sources' ids. searchQuery holds the full
        // unsplit title, and region is foreign whatever the content.
        return ChartTrack(
            id = "yt_${v.videoId}",
            rank = rank,
            title = title,
            artist = artist,
            genre = if (playVideo) "movie" else guessGenre(v.title),
            region = "foreign",
            platform = platform,
            period = "today",
            source = platform,
            searchQuery = v.title,
            cover = v.thumbnail,
            videoId = v.videoId,
            playVideo = playVideo,
        )
    }

    // —— Trend: English popular (online YT + intl charts) ——
    private fun fetchTrend(genre: String): List<ChartTrack> {
        // Builds the English trend list from three sources in order: YouTube trending search
        // (Piped, with a different query, as fallback), the Deezer chart and the Apple most-played
        // chart. Deezer preview URLs are blanked here, unlike in the plain Deezer chart.
        val yt = YoutubeInnertubeClient.searchVideos(
            "official audio trending this week",
            25,
        ).ifEmpty {
            PipedClient.searchVideos("trending music official audio 2026", 25)
        }.mapIndexed { i, v -> fromYt(v, i + 1, "trend", false) }
        val dz = fetchDeezer(genre).map { it.copy(previewUrl = "") }
        val ap = fetchApple("us", genre, "trend")
        var merged = mergeUnique(yt + dz + ap)
        // The exact genre filter runs after merging, so it also drops YouTube rows whose
        // title-guessed genre differs, and a genre with no matches leaves the list empty.
        if (genre != "all") merged = merged.filter { it.genre == genre }
        return merged
    }

    // —— Shazam (Apple Music + iTunes charts) ——
    private fun fetchShazam(cc: String, genre: String): List<ChartTrack> {
        // US Shazam list: the Apple chart first, then iTunes top songs for the same country. The
        // iTunes feed yields rows only for all or a genre present in ITUNES_GENRE.
        val apple = fetchApple(cc, genre, "shazam")
        val itunes = fetchItunes(cc, genre, "shazam")
        return mergeUnique(apple + itunes)
    }

    /**
     * Concatenates Apple charts for the us, gb and de storefronts, then the Deezer chart;
     * mergeUnique keeps the first copy, so a song charting in all three keeps its US row.
     */
    private fun fetchShazamGlobal(genre: String): List<ChartTrack> {
        val us = fetchApple("us", genre, "shazam")
        val gb = fetchApple("gb", genre, "shazam")
        val de = fetchApple("de", genre, "shazam")
        val dz = fetchDeezer(genre)
        return mergeUnique(us + gb + de + dz)
    }

    // —— Apple Music RSS ——
    private fun fetchApple(cc: String, genre: String, platform: String): List<ChartTrack> {
        // The Apple feed URL below carries no genre, so a specific genre known to ITUNES_GENRE
        // tries the iTunes genre feed first; only an empty iTunes result falls through.
        if (genre != "all" && ITUNES_GENRE.containsKey(genre)) {
            val byG = fetchItunes(cc, genre, platform)
            if (byG.isNotEmpty()) return byG
        }
        // This URL always requests the top 50 most-played songs for storefront cc; genre is
        // applied afterwards by filtering the rows.
        val url = "https://rss.applemarketingtools.com/api/v2/$cc/music/most-played/50/songs.json"
        val body = httpGet(url) ?: return emptyList()
        // A body that does not start with an opening brace is treated as no data, so non-JSON
        // responses never reach JSONObject.
        if (!body.trimStart().startsWith("{")) return emptyList()
        val results = JSONObject(body)
            .optJSONObject("feed")
            ?.optJSONArray("results")
            ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        for (i in 0 until results.length()) {
            val o = results.optJSONObject(i) ?: continue
            val title = o.optString("name", "")
            if (title.isBlank()) continue
            val artist = o.optString("artistName", "Unknown")
            // Only the first listed genre is used, and a missing genre list defaults to pop.
            val g = o.optJSONArray("genres")?.optJSONObject(0)?.optString("name", "pop") ?: "pop"
            val normGenre = normalizeGenre(g)
            // A row is kept when its normalized genre matches or the raw genre name contains the
            // requested text; for example a request for latin keeps "Latin Pop", because
            // normalizeGenre turns it into latin.
            if (genre != "all" && normGenre != genre && !g.contains(genre, true)) continue
            // Rank counts only kept rows, so filtering leaves no gaps; region is foreign for the
            // us storefront and global for any other.
            out += track(
                id = "ap_${o.optString("id", i.toString())}",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = normGenre,
                platform = platform,
                region = if (cc == "us") "foreign" else "global",
            )
        }
        return out
    }

    // —— iTunes RSS top songs ——
    private fun fetchItunes(cc: String, genre: String, platform: String): List<ChartTrack> {
        // With all, the unfiltered feed is requested; a genre missing from ITUNES_GENRE returns
        // empty at once; otherwise the id is added as a /genre/<id> path segment.
        val gid = if (genre == "all") "" else ITUNES_GENRE[genre]?.let { "/genre/$it" }
            ?: return emptyList()
        val url = "https://itunes.apple.com/$cc/rss/topsongs/limit=50$gid/json"
        val body = httpGet(url) ?: return emptyList()
        if (!body.trimStart().startsWith("{")) return emptyList()
        // entry may be an array or a single object. A single object is wrapped in a one-element
        // array, and any other type means no data.
        val entries = JSONObject(body).optJSONObject("feed")?.opt("entry") ?: return emptyList()
        val arr = when (entries) {
            is JSONArray -> entries
            is JSONObject -> JSONArray().put(entries)
            else -> return emptyList()
        }
        val out = ArrayList<ChartTrack>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = label(o, "im:name")
            if (title.isBlank()) continue
            val artist = label(o, "im:artist").ifBlank { "Unknown" }
            val attrs = o.optJSONObject("category")?.optJSONObject("attributes")
            // Genre text comes from the category term, then its label, then pop.
            val cat = attrs?.optString("term", attrs.optString("label", "pop")) ?: "pop"
            // The id hashes country, index and title into an unsigned hex string, so the same song
            // at a different position gets a different id.
            out += track(
                id = "it_${cc}_${i}_${title}".hashCode().toUInt().toString(16),
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = normalizeGenre(cat),
                platform = platform,
                region = "foreign",
            )
        }
        return out
    }

    // —— Deezer charts ——
    private fun fetchDeezer(genre: String): List<ChartTrack> {
        // A genre with no Deezer id, including all, uses chart 0.
        val gid = DEEZER_GENRE[genre] ?: 0
        val body = httpGet("https://api.deezer.com/chart/$gid/tracks?limit=50") ?: return emptyList()
        if (!body.trimStart().startsWith("{")) return emptyList()
        val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            val title = o.optString("title", "")
            if (title.isBlank()) continue
            val artist = o.optJSONObject("artist")?.optString("name", "Unknown") ?: "Unknown"
            // With all, each row's genre is guessed from its title words; with a specific genre
            // every row takes that genre, since the chart itself was genre-specific. previewUrl
            // holds Deezer's preview link, or an empty string when the field is absent.
            out += track(
                id = "dz_${o.optString("id", i.toString())}",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = if (genre == "all") guessGenre(title) else genre,
                platform = "deezer",
                region = "global",
                preview = o.optString("preview"),
            )
        }
        return out
    }

    // —— Spotify global daily (Kworb) ——
    private fun fetchSpotify(genre: String): List<ChartTrack> {
        // Tries the Kworb global daily page first, and the US page only when that request fails or
        // returns a non-2xx status.
        val html = httpGet("https://kworb.net/spotify/country/global_daily.html")
            ?: httpGet("https://kworb.net/spotify/country/us_daily.html")
            ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        // Matches one chart row: group 1 is the position cell, then one cell is skipped, then come
        // the artist link text (group 2) and the song link text (group 3), separated by a hyphen.
        val re = Regex(
            """<td class="np">(\d+)</td>\s*<td class="np">[^<]*</td>\s*<td class="text mp"><div><a href="[^"]+">([^<]+)</a>\s*-\s*<a href="[^"]+">([^<]+)</a>""",
            RegexOption.IGNORE_CASE,
        )
        for (m in re.findAll(html)) {
            // Kworb's position is kept as rank when it parses, though fetch later renumbers by
            // list order.
            val rank = m.groupValues[1].toIntOrNull() ?: out.size + 1
            val artist = decode(m.groupValues[2])
            val title = decode(m.groupValues[3])
            // Genre is guessed from the combined title and artist text, so a row containing none
            // of the keywords becomes pop.
            val g = guessGenre("$title $artist")
            if (genre != "all" && g != genre) continue
            out += track(
                id = "sp_${rank}_${title}".hashCode().toUInt().toString(16),
                rank = rank,
                title = title,
                artist = artist,
                genre = g,
                platform = "spotify",
                region = "global",
            )
            // Stops after 50 kept rows.
            if (out.size >= 50) break
        }
        // When a specific genre matched nothing on Kworb, the Deezer chart for that genre is
        // returned instead, relabelled as spotify.
        if (genre != "all" && out.isEmpty()) {
            return fetchDeezer(genre).map { it.copy(platform = "spotify") }
        }
        return out
    }

    // —— YouTube top videos (Kworb) ——
    private fun fetchYoutube(genre: String): List<ChartTrack> {
        // There is no JSON check here; an HTML body with no regex matches simply yields an empty
        // list.
        val html = httpGet("https://kworb.net/youtube/") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        // Captures a numeric first cell (group 1), then lazily skips to the next video link: an
        // 11-character video id (group 2) and its link text (group 3).
        val re = Regex(
            """<tr><td>(\d+)</td>[\s\S]*?href="video/([a-zA-Z0-9_-]{11})\.html">([^<]+)</a>""",
            RegexOption.IGNORE_CASE,
        )
        for (m in re.findAll(html)) {
            val rank = m.groupValues[1].toIntOrNull() ?: out.size + 1
            val vid = m.groupValues[2]
            val raw = decode(m.groupValues[3])
            val parts = raw.split(" - ", limit = 2)
            val artist = if (parts.size > 1) parts[0] else "YouTube"
            val title = if (parts.size > 1) parts[1] else raw
            val g = guessGenre(raw)
            if (genre != "all" && g != genre) continue
            // These rows play as video, and their thumbnail is a fixed hqdefault URL built from
            // the id.
            out += ChartTrack(
                id = "ytc_$vid",
                rank = rank,
                title = title,
                artist = artist,
                genre = g,
                region = "global",
                platform = "youtube",
                period = "today",
                source = "top_youtube",
                searchQuery = raw,
                cover = "https://i.ytimg.com/vi/$vid/hqdefault.jpg",
                videoId = vid,
                playVideo = true,
            )
            if (out.size >= 50) break
        }
        return out
    }

    /**
     * The TikTok list joins the Kworb insights scrape, three YouTube searches and an iTunes search
     * for tiktok viral, in that order, then removes duplicates and filters by genre.
     */
    private fun fetchTikTok(genre: String): List<ChartTrack> {
        val kw = parseKworbTiktok()
        val yt = searchSocialYt(
            listOf(
                "tiktok viral songs this week",
                "tiktok trending audio 2026",
                "آهنگ ترند تیک تاک",
            ),
            platform = "tiktok",
            playVideo = false,
        )
        // iTunes rows are relabelled so they carry the TikTok platform and source.
        val itunes = itunesSongs("tiktok viral", 20).map { it.copy(platform = "tiktok", source = "top_tiktok") }
        // filterGenre falls back to the unfiltered list when nothing matches, so a specific genre
        // does not empty this chart if any source returned rows.
        return filterGenre(mergeUnique(kw + yt + itunes), genre)
    }

    /**
     * The Instagram list is three YouTube searches followed by 16 iTunes results, merged and
     * genre-filtered with the same fallback.
     */
    private fun fetchInstagram(genre: String): List<ChartTrack> {
        val yt = searchSocialYt(
            listOf(
                "instagram reel audio trending",
                "instagram viral song this week",
                "آهنگ ترند اینستاگرام ریلز",
            ),
            platform = "instagram",
            playVideo = false,
        )
        val itunes = itunesSongs("instagram viral", 16).map {
            it.copy(platform = "instagram", source = "top_instagram")
        }
        return filterGenre(mergeUnique(yt + itunes), genre)
    }

    /**
     * Reels rows come only from YouTube searches and are marked playVideo, so they open as video.
     */
    private fun fetchViralReels(genre: String): List<ChartTrack> {
        val yt = searchSocialYt(
            listOf(
                "viral instagram reels",
                "viral tiktok compilation",
                "ریل وایرال اینستاگرام",
            ),
            platform = "reels",
            playVideo = true,
        )
        return filterGenre(yt, genre)
    }

    /**
     * The AI music list comes from four YouTube searches; rows play as audio and are tagged
     * platform ai.
     */
    private fun fetchAiMusicWeek(genre: String): List<ChartTrack> {
        val yt = searchSocialYt(
            listOf(
                "suno AI music this week",
                "udio AI generated song",
                "best AI generated music 2026",
                "موزیک هوش مصنوعی این هفته",
            ),
            platform = "ai",
            playVideo = false,
        )
        return filterGenre(yt, genre)
    }

    /**
     * Runs each query through Innertube, or Piped when that returns nothing, asking for 12 results
     * per query. No new query starts once at least 24 rows exist; for example two full queries of
     * 12 give 24, so a third query is skipped.
     */
    private fun searchSocialYt(
        queries: List<String>,
        platform: String,
        playVideo: Boolean,
    ): List<ChartTrack> {
        val out = ArrayList<ChartTrack>()
        for (q in queries) {
            for (v in YoutubeInnertubeClient.searchVideos(q, 12).ifEmpty {
                PipedClient.searchVideos(q, 12)
            }) {
                // source becomes top_ plus the platform, such as top_reels or top_ai; fetch later
                // overwrites it with the chart key.
                out += fromYt(v, out.size + 1, platform, playVideo).copy(source = "top_$platform")
            }
            if (out.size >= 24) break
        }
        // Merging removes videos repeated across queries and renumbers ranks.
        return mergeUnique(out)
    }

    /**
     * Reads every video link on the Kworb insights page and splits "Artist - Title" text once.
     * When there is no separator, TikTok is used as the artist. Output is capped at 30 rows.
     */
    private fun parseKworbTiktok(): List<ChartTrack> {
        val html = httpGet("https://kworb.net/youtube/insights/") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        val re = Regex(
            """href="video/([a-zA-Z0-9_-]{11})\.html">([^<]+)</a>""",
            RegexOption.IGNORE_CASE,
        )
        for (m in re.findAll(html)) {
            val vid = m.groupValues[1]
            val raw = decode(m.groupValues[2])
            val parts = raw.split(" - ", limit = 2)
            val artist = if (parts.size > 1) parts[0] else "TikTok"
            val title = if (parts.size > 1) parts[1] else raw
            out += ChartTrack(
                id = "ttv_$vid",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = guessGenre(raw),
                region = "foreign",
                platform = "tiktok",
                period = "week",
                source = "top_tiktok",
                searchQuery = raw,
                cover = "https://i.ytimg.com/vi/$vid/hqdefault.jpg",
                videoId = vid,
                playVideo = false,
            )
            if (out.size >= 30) break
        }
        return out
    }

    /**
     * Takes the first Deezer artist matching the name and returns that artist's top tracks through
     * parseDeezerTracks, with platform artist and the input name as fallback artist.
     */
    private fun deezerArtistTop(artist: String, limit: Int): List<ChartTrack> {
        val q = java.net.URLEncoder.encode(artist, "UTF-8")
        val search = httpGet("https://api.deezer.com/search/artist?q=$q") ?: return emptyList()
        if (!search.trimStart().startsWith("{")) return emptyList()
        val data = JSONObject(search).optJSONArray("data") ?: return emptyList()
        // optLong returns 0 when id is absent, so the next check also rejects a first result that
        // has no id.
        val aid = data.optJSONObject(0)?.optLong("id") ?: return emptyList()
        if (aid <= 0) return emptyList()
        val top = httpGet("https://api.deezer.com/artist/$aid/top?limit=$limit") ?: return emptyList()
        return parseDeezerTracks(top, "artist", artist)
    }

    /**
     * Takes the first Deezer album search hit, fetches its track list and parses it with the album
     * artist as fallback.
     */
    private fun deezerAlbumTracks(query: String, limit: Int): List<ChartTrack> {
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val search = httpGet("https://api.deezer.com/search/album?q=$q") ?: return emptyList()
        if (!search.trimStart().startsWith("{")) return emptyList()
        val album = JSONObject(search).optJSONArray("data")?.optJSONObject(0) ?: return emptyList()
        val aid = album.optLong("id")
        if (aid <= 0) return emptyList()
        val albumTitle = album.optString("title", query)
        val artist = album.optJSONObject("artist")?.optString("name", query) ?: query
        val tracks = httpGet("https://api.deezer.com/album/$aid/tracks?limit=$limit") ?: return emptyList()
        // searchQuery is rebuilt to include the album title; title T, artist A and album B give "T
        // A B official audio".
        return parseDeezerTracks(tracks, "album", artist).map { t ->
            t.copy(searchQuery = "${t.title} $artist $albumTitle official audio")
        }
    }

    /**
     * Shared parser for Deezer track arrays. It skips blank titles, uses the per-track artist or
     * else artistHint, and prefers cover_medium over cover. It drops a cover not starting with
     * http, then sets source to the given platform.
     */
    private fun parseDeezerTracks(body: String, platform: String, artistHint: String): List<ChartTrack> {
        if (!body.trimStart().startsWith("{")) return emptyList()
        val data = JSONObject(body).optJSONArray("data") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            val title = o.optString("title", "")
            if (title.isBlank()) continue
            val artist = o.optJSONObject("artist")?.optString("name", artistHint) ?: artistHint
            val album = o.optJSONObject("album")
            val cover = album?.optString("cover_medium", "")
                ?.ifBlank { album.optString("cover", "") }
                ?: ""
            out += track(
                id = "dz_${platform}_${o.optString("id", i.toString())}",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = guessGenre(title),
                platform = platform,
                region = "foreign",
                preview = o.optString("preview"),
                cover = cover.takeIf { it.startsWith("http") },
            ).copy(source = platform)
        }
        return out
    }

    /**
     * iTunes song search for free text, parsed as platform itunes; the callers then relabel
     * platform and source.
     */
    private fun itunesSongs(term: String, limit: Int): List<ChartTrack> {
        val q = java.net.URLEncoder.encode(term, "UTF-8")
        val body = httpGet(
            "https://itunes.apple.com/search?term=$q&entity=song&limit=$limit",
        ) ?: return emptyList()
        return parseItunesResults(body, "itunes")
    }

    /**
     * Finds an album through iTunes search (up to 3 hits, only the first used), then looks up that
     * collection with entity=song to list its tracks.
     */
    private fun itunesAlbumTracks(query: String, limit: Int): List<ChartTrack> {
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val search = httpGet(
            "https://itunes.apple.com/search?term=$q&entity=album&limit=3",
        ) ?: return emptyList()
        if (!search.trimStart().startsWith("{")) return emptyList()
        val collectionId = JSONObject(search).optJSONArray("results")?.optJSONObject(0)
            ?.optLong("collectionId") ?: return emptyList()
        if (collectionId <= 0) return emptyList()
        val lookup = httpGet(
            "https://itunes.apple.com/lookup?id=$collectionId&entity=song",
        ) ?: return emptyList()
        // The lookup URL carries no limit, so blank titles are dropped and the count is capped
        // after parsing.
        return parseItunesResults(lookup, "album").filterNot { it.title.isBlank() }.take(limit)
    }

    /**
     * Shared iTunes JSON parser. It skips collection wrappers that are not songs and upgrades
     * artwork by string replacement, so ".../100x100bb.jpg" becomes ".../400x400bb.jpg". Ids use
     * trackId, or the index when it is absent.
     */
    private fun parseItunesResults(body: String, platform: String): List<ChartTrack> {
        if (!body.trimStart().startsWith("{")) return emptyList()
        val arr = JSONObject(body).optJSONArray("results") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("wrapperType") == "collection" && o.optString("kind") != "song") continue
            val title = o.optString("trackName", "")
            if (title.isBlank()) continue
            val artist = o.optString("artistName", "Unknown")
            val art = o.optString("artworkUrl100", "")
                .replace("100x100bb", "400x400bb")
                .replace("100x100", "400x400")
            out += track(
                id = "it_${o.optString("trackId", i.toString())}",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = normalizeGenre(o.optString("primaryGenreName", "pop")),
                platform = platform,
                region = "foreign",
                preview = o.optString("previewUrl"),
                cover = art.takeIf { it.startsWith("http") },
            ).copy(source = platform)
        }
        return out
    }

    /**
     * Keeps rows whose genre equals the requested one, ignoring case, but returns the whole list
     * unchanged when none match, so the genre acts as a preference and not a hard filter.
     */
    private fun filterGenre(list: List<ChartTrack>, genre: String): List<ChartTrack> {
        if (genre == "all") return list
        val f = list.filter { it.genre.equals(genre, true) }
        return if (f.isNotEmpty()) f else list
    }

    // —— RadioJavan persian charts ——
    private fun fetchPersian(genre: String): List<ChartTrack> {
        // Runs twelve RadioJavan searches one after another (each may try two hosts) and
        // concatenates them in this order before removing duplicates, so rows from earlier queries
        // rank higher and win on duplicates.
        val merged = mergeUnique(
            searchRj("آهنگ جدید") +
                searchRj("persian") +
                searchRj("pop") +
                searchRj("آهنگ") +
                searchRj("remix") +
                searchRj("top") +
                searchRj("جدید") +
                searchRj("ترانسمیتر") +
                searchRj("yeganeh") +
                searchRj("chavoshi") +
                searchRj("bahram") +
                searchRj("yas"),
        )
        // parseRj gives every row genre pop, so any genre other than all or pop leaves this list
        // empty; at most 100 rows are returned.
        val filtered = if (genre == "all") merged else merged.filter { it.genre == genre }
        return filtered.take(100)
    }

    /**
     * Persian AI list: five RadioJavan searches, then the AI YouTube searches, all relabelled
     * region persian and platform ai, merged and capped at 60.
     */
    private fun fetchPersianAi(genre: String): List<ChartTrack> {
        val rj = mergeUnique(
            searchRj("AI") +
                searchRj("suno") +
                searchRj("AI cover") +
                searchRj("AI remix") +
                searchRj("هوش مصنوعی"),
        ).map { it.copy(region = "persian", platform = "ai", source = "persian_ai") }
        val yt = fetchAiMusicWeek(genre).map {
            it.copy(region = "persian", platform = "ai", source = "persian_ai")
        }
        val merged = mergeUnique(rj + yt)
        // This is an exact filter, unlike filterGenre, so a genre with no matches yields an empty
        // list.
        val filtered = if (genre == "all") merged else merged.filter { it.genre == genre }
        return filtered.take(60)
    }

    /**
     * AI news videos from five YouTube searches. Every row is forced to genre news, so filterGenre
     * with any other genre falls back to the full list.
     */
    private fun fetchAiNews(genre: String): List<ChartTrack> {
        val yt = searchSocialYt(
            listOf(
                "AI news today",
                "artificial intelligence news 2026",
                "OpenAI news",
                "اخبار هوش مصنوعی امروز",
                "هوش مصنوعی خبر",
            ),
            platform = "ai_news",
            playVideo = true,
        ).map {
            it.copy(genre = "news", region = "persian", platform = "ai_news", source = "ai_news")
        }
        return filterGenre(yt, genre).ifEmpty { emptyList() }
    }

    /**
     * Iranian trending topics: Google Trends RSS titles for geo IR come first, followed by YouTube
     * topic searches, all marked genre subject and region persian. The second RSS URL is tried
     * only when the first request fails.
     */
    private fun fetchIranSubjects(genre: String): List<ChartTrack> {
        val rss = parseTrendsRss(
            httpGet("https://trends.google.com/trending/rss?geo=IR")
                ?: httpGet("https://trends.google.com/trends/trendingsearches/daily/rss?geo=IR"),
        )
        val yt = searchSocialYt(
            listOf(
                "ترند گوگل ایران امروز",
                "موضوع داغ ایران",
                "اخبار داغ ایران امروز",
                "Google Trends Iran",
            ),
            platform = "subject",
            playVideo = true,
        ).map { it.copy(genre = "subject", region = "persian", platform = "subject", source = "trend_subject") }
        return filterGenre(mergeUnique(rss + yt), genre)
    }

    /**
     * Extracts each <title> text, with or without a CDATA wrapper. It skips blank titles, titles
     * containing trending or google trends, and a bare rss title, and stops at 24 topics.
     */
    private fun parseTrendsRss(body: String?): List<ChartTrack> {
        if (body.isNullOrBlank()) return emptyList()
        val out = ArrayList<ChartTrack>()
        for (m in Regex("""<title>(?:<!\[CDATA\[)?([^<\]]+)(?:]]>)?</title>""", RegexOption.IGNORE_CASE)
            .findAll(body)) {
            val title = decode(m.groupValues[1]).trim()
            if (title.isBlank() || title.lowercase().contains("trending") || title.lowercase().contains("google trends")) {
                continue
            }
            if (title.lowercase() == "rss") continue
            // These rows have no cover or video id; searchQuery is the topic followed by a fixed
            // Persian word.
            out += ChartTrack(
                id = "irsub_${title.hashCode().toUInt().toString(16)}",
                rank = out.size + 1,
                title = title,
                artist = "Google Trends IR",
                genre = "subject",
                region = "persian",
                platform = "subject",
                period = "today",
                source = "trend_subject",
                searchQuery = "$title ایران",
                cover = null,
                playVideo = true,
            )
            if (out.size >= 24) break
        }
        return out
    }

    /**
     * Searches RadioJavan, falling back to the second API host when the first request fails or
     * returns a non-2xx status; parseRj accepts a null body and returns empty.
     */
    private fun searchRj(query: String): List<ChartTrack> {
        val q = URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        val body = httpGet("https://www.radiojavan.com/api2/search?query=$q")
            ?: httpGet("https://api-rj.app/api2/search?query=$q")
        return parseRj(body)
    }

    /**
     * Reads results from mp3s, or else songs, and skips entries typed artist and entries with
     * blank titles. For the cover it prefers photo_player, then photo, then thumbnail.
     */
    private fun parseRj(body: String?): List<ChartTrack> {
        if (body.isNullOrBlank() || !body.trimStart().startsWith("{")) return emptyList()
        val root = JSONObject(body)
        val arr = root.optJSONArray("mp3s") ?: root.optJSONArray("songs") ?: return emptyList()
        val out = ArrayList<ChartTrack>()
        // coerceAtMost caps the loop at 200 entries even when the array is longer.
        for (i in 0 until arr.length().coerceAtMost(200)) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("type", "mp3").equals("artist", true)) continue
            val title = o.optString("song", o.optString("title", ""))
            if (title.isBlank()) continue
            val artist = o.optString("artist", "Persian")
            // previewUrl gets a full audio link from firstRjAudio, or an empty string when none
            // qualifies.
            val mp3 = firstRjAudio(o)
            val cover = o.optString("photo_player", "").ifBlank { o.optString("photo", "") }
                .ifBlank { o.optString("thumbnail", "") }
            out += track(
                id = "rj_${o.optString("id", i.toString())}",
                rank = out.size + 1,
                title = title,
                artist = artist,
                genre = "pop",
                platform = "radiojavan",
                region = "persian",
                preview = mp3,
                cover = cover.takeIf { it.startsWith("http") },
            )
        }
        return out
    }

    /**
     * Checks link, hq_link, lq_link, mp3 and media_url in that order, running both tests on each
     * key before moving on. So an RJ-hosted link under an earlier key beats a direct audio link
     * under a later key. An empty string means no key qualified.
     */
    private fun firstRjAudio(item: JSONObject): String {
        for (k in listOf("link", "hq_link", "lq_link", "mp3", "media_url")) {
            val v = item.optString(k, "")
            if (v.startsWith("http") && PlayResolveEngine.isFullDirectAudio(v)) return v
            // Otherwise accept an RJ-hosted link as long as it is not a preview clip.
            if (v.startsWith("http") &&
                (v.contains("radiojavan", true) ||
                    v.contains("media-rj", true) ||
                    v.contains("rj-assets", true)) &&
                !PlayResolveEngine.isPreviewClip(v)
            ) {
                return v
            }
        }
        return ""
    }

    /**
     * Common row builder for feed sources: period is always today, source starts equal to
     * platform, and searchQuery has the form "<title> <artist> official audio".
     */
    private fun track(
        id: String,
        rank: Int,
        title: String,
        artist: String,
        genre: String,
        platform: String,
        region: String,
        preview: String = "",
        cover: String? = null,
    ) = ChartTrack(
        id = id,
        rank = rank,
        title = title,
        artist = artist,
        genre = genre,
        region = region,
        platform = platform,
        period = "today",
        source = platform,
        searchQuery = "$title $artist official audio",
        cover = cover,
        previewUrl = preview,
    )

    /**
     * Removes duplicates by trimmed, lowercased title and artist, keeping the first copy and
     * renumbering ranks from 1. "Song "/"Band" and "song"/"BAND " collapse into one row, while a
     * differently spelled artist stays separate.
     */
    private fun mergeUnique(list: List<ChartTrack>): List<ChartTrack> {
        val seen = HashSet<String>()
        val out = ArrayList<ChartTrack>()
        for (t in list) {
            val k = "${t.title.trim().lowercase()}|${t.artist.trim().lowercase()}"
            if (seen.add(k)) out += t.copy(rank = out.size + 1)
        }
        return out
    }

    /**
     * Reads key.label when the field is an object, otherwise the field as a plain string, and an
     * empty string when it is absent.
     */
    private fun label(o: JSONObject, key: String): String =
        o.optJSONObject(key)?.optString("label", "") ?: o.optString(key, "")

    /**
     * Turns HTML entities and tags in scraped text into plain text, so &amp; becomes &, then trims
     * the result.
     */
    private fun decode(s: String): String =
        Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * Maps free genre text to the app's genre keys with substring tests in this order, where the
     * first match wins and pop is the default. "Latin Rap" contains rap and becomes hiphop, "Hard
     * Rock" becomes rock, and "Classical" becomes pop.
     */
    fun normalizeGenre(raw: String): String {
        val r = raw.lowercase(Locale.ROOT)
        return when {
            r.contains("hip") || r.contains("rap") -> "hiphop"
            r.contains("rock") || r.contains("metal") -> "rock"
            r.contains("dance") || r.contains("edm") || r.contains("electro") -> "dance"
            r.contains("country") -> "country"
            r.contains("latin") || r.contains("reggaeton") -> "latin"
            r.contains("k-pop") || r.contains("kpop") || r.contains("korean") -> "kpop"
            r.contains("r&b") || r.contains("rnb") || r.contains("soul") -> "rnb"
            r.contains("jazz") -> "jazz"
            r.contains("trad") || r.contains("folk") -> "traditional"
            else -> "pop"
        }
    }

    /**
     * Applies the same substring rules to titles and artist names, so a title containing rock or
     * rap is classed by that word.
     */
    fun guessGenre(text: String): String = normalizeGenre(text)

    /**
     * Performs a blocking GET and returns the body text for a 2xx response, or null for any other
     * status or any exception while reading; the connection is closed in every case. Redirects are
     * followed, and RadioJavan hosts also get Referer and Origin headers. Because it blocks, it
     * cannot run on Android's main thread.
     */
    fun httpGet(urlStr: String): String? {
        // URL parsing and openConnection happen before the try, so a malformed URL throws to the
        // caller instead of returning null.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT
            readTimeout = TIMEOUT
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json, text/html, */*")
            if (urlStr.contains("radiojavan.com", true) || urlStr.contains("api-rj.app", true)) {
                setRequestProperty("Referer", "https://www.radiojavan.com/")
                setRequestProperty("Origin", "https://www.radiojavan.com")
            }
        }
        return try {
            // Reading responseCode sends the request; a status such as 404 or 500 returns null
            // without reading any body.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Maps the app's genre keys to Deezer chart ids used in the chart URL; a key missing here
     * falls back to 0 in fetchDeezer.
     */
    private val DEEZER_GENRE = mapOf(
        "pop" to 132,
        "hiphop" to 116,
        "rock" to 152,
        "dance" to 113,
        "rnb" to 165,
        "country" to 84,
        "latin" to 197,
        "electronic" to 106,
        "jazz" to 129,
        "metal" to 464,
    )

    /**
     * Maps genre keys to iTunes genre ids for the RSS path; a key missing here makes fetchItunes
     * return empty and makes fetchApple skip its iTunes attempt.
     */
    private val ITUNES_GENRE = mapOf(
        "pop" to 14,
        "hiphop" to 18,
        "rock" to 21,
        "dance" to 17,
        "rnb" to 15,
        "country" to 6,
        "latin" to 12,
        "kpop" to 51,
        "electronic" to 7,
        "alternative" to 20,
    )
}
