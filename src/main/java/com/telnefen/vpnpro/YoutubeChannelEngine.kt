/*
 * Holds a fixed catalogue of Persian-language YouTube channels and search topics, remembers which
 * ones the user marked as favorites, and fetches video lists for them. Favorites are a set of
 * channel ids kept in private SharedPreferences; all reads go through favIds and all writes
 * through toggleFavorite. loadVideos first tries the entry's own channel id against Piped, the
 * Innertube client and Invidious mirrors in turn, then falls back to keyword search; searchVideos
 * runs free-text search through the same backends in a different order. Each backend helper walks
 * its mirror list, swallows failures and returns the first non-empty result, so an empty list
 * means every source failed or found nothing.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** کانال‌های فارسی/YouTube + آخرین ویدیوهای هر کانال برای پخش مستقیم */
object YoutubeChannelEngine {

    /**
     * Preferences file name and the key of the string set holding favorite channel ids; both must
     * stay stable or previously saved favorites are no longer found.
     */
    private const val PREF = "yt_channel_favs"
    private const val KEY = "ids"

    /**
     * Order here is the order shown by searchChannels and favorites, since both filter this list.
     * Entries with an empty youtubeChannelId skip the channel fetch in loadVideos and go straight
     * to search; the first two entries share one channel id, so they load the same channel videos
     * and differ only in their search text.
     */
    val CHANNELS: List<MediaChannel> = listOf(
        MediaChannel("sheyda", "شیدا فیلم و سریال", "Sheyda Film & Series", "فیلم/سریال", "UC3_wFuKt0PT2Fj7gunthcYw", "شیدا فیلم سریال", "🎬"),
        MediaChannel("sheyda_full", "شیدا — قسمت کامل", "Sheyda Full Episodes", "فیلم/سریال", "UC3_wFuKt0PT2Fj7gunthcYw", "شیدا قسمت کامل", "📽️"),
        MediaChannel("film_serial_fa", "فیلم و سریال فارسی", "Persian Movies & Series", "فیلم/سریال", "", "فیلم سینمایی کامل فارسی", "🎥"),
        MediaChannel("series_update", "سریال‌های به‌روز", "Fresh Series Updates", "فیلم/سریال", "", "سریال جدید قسمت", "🆕"),
        MediaChannel("film_full_hd", "فیلم سینمایی کامل HD", "Full HD Movies FA", "فیلم/سریال", "", "فیلم سینمایی کامل HD فارسی", "🎞️"),
        MediaChannel("serial_irani", "سریال ایرانی جدید", "New Iranian Series", "فیلم/سریال", "", "سریال ایرانی قسمت کامل", "🇮🇷"),
        MediaChannel("serial_turk", "سریال ترکی دوبله", "Turkish Series Dubbed", "دوبله", "", "سریال ترکی دوبله فارسی قسمت", "🇹🇷"),
        MediaChannel("serial_korea", "سریال کره‌ای دوبله", "Korean Drama Dubbed", "دوبله", "", "سریال کره ای دوبله فارسی", "🇰🇷"),
        MediaChannel("film_action", "فیلم اکشن دوبله", "Action Movies Dubbed", "دوبله", "", "فیلم اکشن دوبله فارسی کامل", "💥"),
        MediaChannel("film_horror", "فیلم ترسناک دوبله", "Horror Dubbed FA", "دوبله", "", "فیلم ترسناک دوبله فارسی", "👻"),
        MediaChannel("film_indian", "فیلم هندی دوبله", "Indian Movies Dubbed", "دوبله", "", "فیلم هندی دوبله فارسی کامل", "🇮🇳"),
        MediaChannel("netflix_fa", "سریال نتفلیکس فارسی", "Netflix-style FA Uploads", "فیلم/سریال", "", "سریال نتفلیکس دوبله فارسی", "🟣"),
        MediaChannel("film_dub_hub", "هاب دوبله فارسی", "Persian Dub Hub", "دوبله", "", "فیلم دوبله فارسی کامل بدون سانسور", "🗣️"),
        MediaChannel("serial_daily", "آپلود روزانه سریال", "Daily Series Uploaders", "فیلم/سریال", "", "قسمت جدید سریال امروز", "📅"),
        MediaChannel("comedy_irani", "کمدی ایرانی", "Iranian Comedy", "کمدی", "", "فیلم کمدی ایرانی کامل", "😂"),
        MediaChannel("standup_fa", "استندآپ کمدی فارسی", "Persian Stand-up", "کمدی", "", "استنداپ کمدی فارسی", "🎤"),
        MediaChannel("sitcom_fa", "سریال کمدی فارسی", "Persian Sitcoms", "کمدی", "", "سریال کمدی ایرانی قسمت", "🎭"),
        MediaChannel("clips_funny", "کلیپ خنده‌دار فارسی", "Funny Persian Clips", "کمدی", "", "کلیپ خنده دار فارسی جدید", "🤣"),
        MediaChannel("anime_dub", "انیمه دوبله فارسی", "Anime Dubbed FA", "انیمه", "", "انیمه دوبله فارسی کامل", "⚔️"),
        MediaChannel("anime_sub", "انیمه زیرتی فارسی", "Anime Subbed FA", "انیمه", "", "انیمه زیرتی فارسی قسمت", "🌸"),
        MediaChannel("anime_naruto", "ناروتو دوبله فارسی", "Naruto Dub FA", "انیمه", "", "ناروتو دوبله فارسی", "🍥"),
        MediaChannel("anime_new", "انیمه فصل جدید", "New Season Anime FA", "انیمه", "", "انیمه جدید دوبله فارسی", "✨"),
        MediaChannel("kids_cartoon", "کارتون کودک فارسی", "Persian Kids Cartoons", "کودک", "", "کارتون کودک دوبله فارسی", "🧸"),
        MediaChannel("kids_anime", "انیمیشن کودک دوبله", "Kids Animation Dub", "کودک", "", "انیمیشن کودک دوبله فارسی کامل", "🌈"),
        MediaChannel("kids_story", "قصه کودکانه", "Kids Stories FA", "کودک", "", "قصه کودکانه فارسی صوتی تصویری", "📖"),
        MediaChannel("kids_edu", "آموزشی کودک", "Kids Educational FA", "کودک", "", "آموزش کودک فارسی کارتون", "🎓"),
        MediaChannel("bbc_fa", "BBC فارسی", "BBC Persian", "اخبار", "", "BBC Persian", "📰", true),
        MediaChannel("iran_intl", "ایران اینترنشنال", "Iran International", "اخبار", "", "Iran International خبر", "🛰️", true),
        MediaChannel("manoto", "منوتو نیوز", "Manoto News", "اخبار", "", "Manoto News", "📡", true),
        MediaChannel("dw_fa", "DW فارسی", "DW Persian", "اخبار", "", "DW فارسی", "🌍", true),
        MediaChannel("euronews_fa", "یورونیوز فارسی", "Euronews Persian", "اخبار", "", "Euronews فارسی", "📺", true),
        MediaChannel("voa_fa", "صدای آمریکا", "VOA Farsi", "اخبار", "", "VOA فارسی", "🎙️", true),
        MediaChannel("radio_farda_yt", "رادیو فردا", "Radio Farda YT", "اخبار", "", "رادیو فردا خبر", "📻", true),
        MediaChannel("independent_fa", "ایندیپندنت فارسی", "Independent Persian", "اخبار", "", "Independent فارسی", "🗞️", true),
        MediaChannel("zamaneh", "رادیو زمانه", "Radio Zamaneh", "اخبار", "", "رادیو زمانه خبر", "📶", true)
    )

    /**
     * Returns favorites in catalogue order, not in the order they were added; a stored id that
     * matches no entry is silently dropped.
     */
    fun favorites(ctx: Context): List<MediaChannel> {
        val ids = favIds(ctx)
        return CHANNELS.filter { ids.contains(it.id) }
    }

    fun isFavorite(ctx: Context, id: String) = favIds(ctx).contains(id)

    /**
     * Flips membership of id and returns the new state, true meaning it was just added; the whole
     * set is written back, replacing the stored one.
     */
    fun toggleFavorite(ctx: Context, id: String): Boolean {
        // A mutable copy is needed because favIds returns a read-only set.
        val set = favIds(ctx).toMutableSet()
        val nowFav = if (set.contains(id)) {
            set.remove(id)
            false
        } else {
            set.add(id)
            true
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, set).apply()
        return nowFav
    }

    /**
     * Matches case-insensitively as a substring of the Persian name, English name, category or
     * search text; a blank or whitespace-only query returns the whole catalogue.
     */
    fun searchChannels(query: String): List<MediaChannel> {
        val q = query.trim()
        if (q.isBlank()) return CHANNELS
        return CHANNELS.filter {
            it.nameFa.contains(q, true) || it.nameEn.contains(q, true) ||
                it.category.contains(q, true) || it.searchQuery.contains(q, true)
        }
    }

    /** آخرین ویدیوهای کانال — ابتدا Piped، سپس YouTube مستقیم و Invidious، در غیر این صورت جستجو */
    fun loadVideos(channel: MediaChannel, limit: Int = 20): List<ChannelVideo> {
        // The channel-id backends run only when the entry has an id, and the first non-empty list
        // wins.
        if (channel.youtubeChannelId.isNotBlank()) {
            val fromCh = fetchChannelVideos(channel.youtubeChannelId, limit)
            if (fromCh.isNotEmpty()) return fromCh.map { it.withSafeTitle() }
            val inner = YoutubeInnertubeClient.channelVideos(channel.youtubeChannelId, limit)
            if (inner.isNotEmpty()) return inner.map { it.withSafeTitle() }
            val inv = fetchInvidiousChannel(channel.youtubeChannelId, limit)
            if (inv.isNotEmpty()) return inv.map { it.withSafeTitle() }
        }
        // A linked set drops duplicate queries while keeping order. If searchQuery and nameEn are
        // both "Foo Bar", the set holds "Foo Bar", nameFa and "Foo"; a searchQuery with no space
        // yields itself as its first word and collapses too, and ifBlank covers a leading space,
        // where the first word would be empty.
        val queries = linkedSetOf(
            channel.searchQuery,
            channel.nameEn,
            channel.nameFa,
            channel.searchQuery.substringBefore(" ").ifBlank { channel.searchQuery }
        )
        // For each query, Innertube, Invidious and then Piped are tried, so a hit for an earlier
        // query from any backend beats a later query's hit, even from an earlier backend.
        for (q in queries) {
            val inn = YoutubeInnertubeClient.searchVideos(q, limit)
            if (inn.isNotEmpty()) return inn.map { it.withSafeTitle() }
            val inv = searchInvidious(q, limit)
            if (inv.isNotEmpty()) return inv
            val hit = PipedClient.searchVideos(q, limit)
            if (hit.isNotEmpty()) return hit.map { it.withSafeTitle() }
        }
        // Reached only when every backend returned nothing for every query.
        return emptyList()
    }

    /**
     * Unlike the query loop in loadVideos, Piped is consulted first here, and the Invidious result
     * is returned even when empty.
     */
    fun searchVideos(query: String, limit: Int = 20): List<ChannelVideo> {
        val piped = PipedClient.searchVideos(query, limit)
        if (piped.isNotEmpty()) return piped.map { it.withSafeTitle() }
        val direct = YoutubeInnertubeClient.searchVideos(query, limit)
        if (direct.isNotEmpty()) return direct.map { it.withSafeTitle() }
        return searchInvidious(query, limit).map { it.withSafeTitle() }
    }

    /**
     * Keeps a usable title: blank titles, the literal text "null" and titles containing "not
     * found" in any case are replaced by the uploader name, or by "YouTube" when the uploader is
     * blank too.
     */
    private fun ChannelVideo.withSafeTitle(): ChannelVideo {
        if (title.isNotBlank() && !title.equals("null", true) && !title.contains("not found", true)) return this
        return copy(title = uploader.ifBlank { "YouTube" })
    }

    private fun searchInvidious(query: String, limit: Int): List<ChannelVideo> {
        // The query is URL-encoded once, outside the loop, and reused for every mirror.
        val q = URLEncoder.encode(query, "UTF-8")
        for (base in YoutubeStreamResolver.INVIDIOUS) {
            try {
                val body = YoutubeStreamResolver.httpGetPublic("$base/api/v1/search?q=$q&type=video") ?: continue
                // A null body or one that is not a JSON array, such as an HTML error page, moves
                // on to the next mirror without parsing.
                if (!body.trimStart().startsWith("[")) continue
                val arr = JSONArray(body)
                val out = ArrayList<ChannelVideo>()
                for (i in 0 until arr.length()) {
                    // The limit counts only accepted videos, so skipped entries do not use it up.
                    if (out.size >= limit) break
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("videoId", "")
                    // Only 11-character ids are accepted; other results are dropped, and the
                    // thumbnail URL is built from the id.
                    if (id.length != 11) continue
                    out.add(ChannelVideo(
                        videoId = id,
                        title = o.optString("title", "").ifBlank { "YouTube" },
                        uploader = o.optString("author", "YouTube"),
                        thumbnail = "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                        durationSec = o.optLong("lengthSeconds", 0)
                    ))
                }
                // A mirror that yields no valid videos falls through to the next one, as does any
                // parse or network exception caught below.
                if (out.isNotEmpty()) return out
            } catch (_: Exception) { }
        }
        return emptyList()
    }

    private fun fetchInvidiousChannel(channelId: String, limit: Int): List<ChannelVideo> {
        for (base in YoutubeStreamResolver.INVIDIOUS) {
            try {
                // The second endpoint is requested only when the first returns null.
                val body = YoutubeStreamResolver.httpGetPublic("$base/api/v1/channels/$channelId/videos")
                    ?: YoutubeStreamResolver.httpGetPublic("$base/api/v1/channels/$channelId")
                    ?: continue
                if (!body.trimStart().startsWith("{") && !body.trimStart().startsWith("[")) continue
                // A top-level array is used as is; an object is searched for the first list
                // present under videos, latestVideos, then relatedStreams, and a mirror with none
                // of them is skipped.
                val arr = if (body.trimStart().startsWith("[")) JSONArray(body)
                else JSONObject(body).optJSONArray("videos")
                    ?: JSONObject(body).optJSONArray("latestVideos")
                    ?: JSONObject(body).optJSONArray("relatedStreams")
                    ?: continue
                val out = ArrayList<ChannelVideo>()
                // Here the limit bounds the index rather than the count, so invalid entries among
                // the first limit items shrink the result: with limit 20 and 3 bad ids among the
                // first 20, only 17 videos come back.
                for (i in 0 until arr.length().coerceAtMost(limit)) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("videoId", "")
                    if (id.length != 11) continue
                    // Field names differ between response shapes, so author falls back to
                    // uploaderName and lengthSeconds to duration.
                    out.add(ChannelVideo(
                        videoId = id,
                        title = o.optString("title", "").ifBlank { "YouTube" },
                        uploader = o.optString("author", o.optString("uploaderName", "YouTube")),
                        thumbnail = "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                        durationSec = o.optLong("lengthSeconds", o.optLong("duration", 0))
                    ))
                }
                if (out.isNotEmpty()) return out
            } catch (_: Exception) { }
        }
        return emptyList()
    }

    private fun fetchChannelVideos(channelId: String, limit: Int): List<ChannelVideo> {
        for (mirror in PipedClient.SEARCH_MIRRORS) {
            try {
                val body = PipedClient.httpGet("$mirror/channel/$channelId") ?: continue
                // Only object bodies are accepted; the item list comes from relatedStreams,
                // videos, items or PipedClient.extractItemsArray, and the final empty array makes
                // the mirror yield nothing so the loop moves on.
                if (!body.trimStart().startsWith("{")) continue
                val json = JSONObject(body)
                val arr = json.optJSONArray("relatedStreams")
                    ?: json.optJSONArray("videos")
                    ?: json.optJSONArray("items")
                    ?: PipedClient.extractItemsArray(body)
                    ?: JSONArray()
                val out = ArrayList<ChannelVideo>()
                for (i in 0 until arr.length().coerceAtMost(limit)) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries for which PipedClient.extractVideoId returns null are skipped; the
                    // uploader falls back to the channel-level name field of the response.
                    val id = PipedClient.extractVideoId(o) ?: continue
                    out.add(
                        ChannelVideo(
                            videoId = id,
                            title = o.optString("title", "Video"),
                            uploader = o.optString("uploaderName", json.optString("name", "")),
                            thumbnail = o.optString("thumbnail", o.optString("thumbnailUrl", "")),
                            durationSec = o.optLong("duration", 0)
                        )
                    )
                }
                if (out.isNotEmpty()) return out
            } catch (_: Exception) { }
        }
        return emptyList()
    }

    /**
     * Copies the stored set with toSet so callers never hold the instance SharedPreferences
     * returned; a missing key yields an empty set.
     */
    private fun favIds(ctx: Context): Set<String> {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return p.getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
    }
}
