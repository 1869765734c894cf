/*
 * Picks a podcast from a fixed catalogue and turns it into one playable audio URL. It prefers the
 * entry's own stream link; otherwise it downloads the show's RSS feed and takes the first usable
 * episode link. resolvePlayUrl calls listEpisodes, which runs fetchRss and then parseEpisodes, and
 * parseEpisodes uses extractEnclosure and cleanUrl for each item. resolvePlayUrlCached adds a
 * per-item cache in SharedPreferences that lasts six hours. Feed parsing uses regular expressions
 * over the raw text, and the network I/O blocks the calling thread.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.regex.Pattern

object PodcastEngine {
    /**
     * The order of this list is part of the lookup rules, because findPodcast treats a number as a
     * 1-based position here. Entries with a blank streamUrl get their audio only through feedUrl.
     */
    val POPULAR_PODCASTS: List<PodcastItem> = listOf(
        PodcastItem(
            id = "channel_b",
            titleFa = "پادکست چنل‌بی (Channel B)",
            titleEn = "Channel B Podcast",
            host = "علی بندری",
            topicFa = "داستان‌های واقعی و جنایی",
            descriptionFa = "روایت جذاب ماجراهای واقعی و گزارش‌های مستند با صدای علی بندری.",
            streamUrl = "",
            feedUrl = "https://feeds.acast.com/public/shows/651e9d60130f3400115df9a0",
            episodeHint = 105,
            sourceLabel = "RSS",
            emoji = "🎙️",
        ),
        PodcastItem(
            id = "bplus",
            titleFa = "پادکست بی‌پلاس (BPlus)",
            titleEn = "BPlus Podcast",
            host = "علی بندری",
            topicFa = "خلاصه کتاب‌های غیرداستانی",
            descriptionFa = "خلاصه و تحلیل کتاب‌های غیرداستانی.",
            streamUrl = "",
            feedUrl = "https://feeds.acast.com/public/shows/65417dfc6143f1001280fb90",
            episodeHint = 293,
            sourceLabel = "RSS",
            emoji = "📚",
        ),
        PodcastItem(
            id = "radio_marz",
            titleFa = "رادیو مرز (Radio Marz)",
            titleEn = "Radio Marz",
            host = "مرضیه رسولی",
            topicFa = "روایت انسان‌ها و جامعه",
            descriptionFa = "داستان خطوط مرزی و آدم‌هایی که این مرزها را زیسته‌اند.",
            streamUrl = "",
            feedUrl = "https://feeds.acast.com/public/shows/65674fccc3ca8a00127b7474",
            episodeHint = 90,
            sourceLabel = "RSS",
            emoji = "🌊",
        ),
        PodcastItem(
            id = "rokh_podcast",
            titleFa = "پادکست رخ (Rokh)",
            titleEn = "Rokh History Podcast",
            host = "امیرعلی قنبری",
            topicFa = "تاریخ و سرگذشت بزرگان",
            descriptionFa = "داستان زندگی شخصیت‌های تاریخ معاصر.",
            streamUrl = "",
            feedUrl = "https://feeds.acast.com/public/shows/65e095ffbec0f30016047f7e",
            episodeHint = 145,
            sourceLabel = "RSS",
            emoji = "🏛️",
        ),
        PodcastItem(
            id = "radio_diw",
            titleFa = "رادیو دیو (Radio Deev)",
            titleEn = "Radio Deev",
            host = "گروه پادکست دیو",
            topicFa = "موسیقی، شعر و فرهنگ جهان",
            descriptionFa = "موسیقی ملل، ادبیات و سفرنامه.",
            streamUrl = "",
            feedUrl = "https://feeds.acast.com/public/shows/624d67c5c6535900128484a3",
            episodeHint = 50,
            sourceLabel = "RSS",
            emoji = "📻",
        ),
        PodcastItem(
            id = "string_cast",
            titleFa = "استرینگ‌کست (StringCast)",
            titleEn = "StringCast Science",
            host = "شاهین و رضا",
            topicFa = "علم، فضا و رازهای آفرینش",
            descriptionFa = "سفر به کیهان، فیزیک و تکامل.",
            streamUrl = "",
            feedUrl = "https://stringcast.ir/feed/podcast/",
            episodeHint = 88,
            sourceLabel = "RSS",
            emoji = "🚀",
        ),
        PodcastItem(
            id = "radio_chehrazi",
            titleFa = "رادیو چهرازی (Radio Chehrazi)",
            titleEn = "Radio Chehrazi",
            host = "جمشید، حبیب و دلبر",
            topicFa = "درام، شعر و نوستالژی",
            descriptionFa = "آسایشگاه چهرازی و خاطرات باران.",
            streamUrl = "https://ia800304.us.archive.org/7/items/RadioChehrazi/Radio_Chehrazi_01.mp3",
            feedUrl = "https://anchor.fm/s/11ca4ad4/podcast/rss",
            episodeHint = 20,
            sourceLabel = "Archive",
            emoji = "🍂",
        ),
        PodcastItem(
            id = "ferdosi_khani",
            titleFa = "پادکست فردوسی‌خوانی",
            titleEn = "Ferdosi Khani Podcast",
            host = "امیر خادم",
            topicFa = "ادبیات کهن و شاهنامه",
            descriptionFa = "روایت داستان‌های شاهنامه فردوسی.",
            streamUrl = "",
            feedUrl = "https://readingferdowsi.com/feed/podcast/",
            episodeHint = 196,
            sourceLabel = "RSS",
            emoji = "👑",
        ),
    )

    /**
     * A number, with or without a leading "#", wins over text; for example "#2" returns the second
     * entry. An out-of-range number such as "9" falls through to substring matching. A blank query
     * trims to "", which every field contains, so it returns the first entry.
     */
    fun findPodcast(query: String): PodcastItem? {
        val q = query.trim().lowercase()
        val index = q.removePrefix("#").toIntOrNull()
        if (index != null && index in 1..POPULAR_PODCASTS.size) {
            return POPULAR_PODCASTS[index - 1]
        }
        // The first entry in list order wins, checking id, Persian title, English title and then
        // host.
        return POPULAR_PODCASTS.firstOrNull { p ->
            p.id.contains(q, ignoreCase = true) ||
                p.titleFa.contains(q, ignoreCase = true) ||
                p.titleEn.contains(q, ignoreCase = true) ||
                p.host.contains(q, ignoreCase = true)
        }
    }

    /**
     * Tries four sources in order: an audio-looking streamUrl, a non-blank streamUrl when there is
     * no feed, the first audio-looking enclosure among up to 8 feed episodes, and finally any
     * non-blank streamUrl. Returns null only when all of these are empty.
     */
    fun resolvePlayUrl(item: PodcastItem): String? {
        val direct = item.streamUrl.takeIf { it.isNotBlank() && looksLikeAudio(it) }
        if (direct != null) return direct
        // Without a feed, a stream URL that fails looksLikeAudio is still returned rather than
        // nothing.
        if (item.feedUrl.isBlank()) return item.streamUrl.takeIf { it.isNotBlank() }
        // Asks for 8 episodes, but listEpisodes raises the early-stop threshold to 12 items before
        // it parses.
        val fromFeed = listEpisodes(item.feedUrl, limit = 8)
            .firstOrNull { it.enclosureUrl.isNotBlank() && looksLikeAudio(it.enclosureUrl) }
            ?.enclosureUrl
        return fromFeed?.takeIf { it.isNotBlank() } ?: item.streamUrl.takeIf { it.isNotBlank() }
    }

    fun resolvePlayUrlCached(ctx: Context, item: PodcastItem): String? {
        val prefs = ctx.getSharedPreferences("vpn_pro_podcast_cache_v2", Context.MODE_PRIVATE)
        val urlKey = "url_${item.id}"
        val tsKey = "ts_${item.id}"
        val cached = prefs.getString(urlKey, "").orEmpty().trim()
        // A missing timestamp defaults to 0, so the age becomes huge and the cached value is
        // ignored.
        val ageMs = System.currentTimeMillis() - prefs.getLong(tsKey, 0L)
        // The age must be in 1 until 21,600,000 ms (six hours). An age of zero or below, for
        // example after the clock moves back, also forces a refresh.
        if (cached.isNotBlank() && looksLikeAudio(cached) && ageMs in 1 until (6 * 60 * 60 * 1000L)) return cached
        // A failed resolution leaves the stored entry unchanged and returns null; an expired
        // cached URL is not used as a fallback.
        val fresh = resolvePlayUrl(item) ?: return null
        // apply() writes asynchronously, so the new value is visible in memory at once but reaches
        // disk later.
        prefs.edit().putString(urlKey, fresh).putLong(tsKey, System.currentTimeMillis()).apply()
        return fresh
    }

    /** Known podcast hosts count as audio; otherwise the URL must look like an audio file. */
    private fun looksLikeAudio(url: String): Boolean {
        val u = url.lowercase()
        if (u.isBlank()) return false
        if (u.contains("sphinx.acast.com") || u.contains("acast.com")) return true
        if (u.contains("cloudfront.net")) return true
        if (u.contains("blubrry.com") || u.contains("podbean") || u.contains("anchor.fm")) return true
        if (u.contains("megaphone") || u.contains("archive.org") || u.contains("stringcast")) return true
        // The checks match a substring anywhere in the URL, so a query string such as "?f=a.mp3"
        // also counts as audio.
        return u.contains(".mp3") || u.contains(".m4a") || u.contains(".aac") || u.contains(".ogg") ||
            u.contains(".opus") || u.contains("/audio") || u.contains("media.mp3") || u.contains("enclosure")
    }

    /**
     * Returns an empty list for a blank URL, a failed download or a feed without usable items; the
     * download is capped at 380,000 characters.
     */
    fun listEpisodes(feedUrl: String, limit: Int = 40): List<PodcastEpisode> {
        if (feedUrl.isBlank()) return emptyList()
        // Early stop waits for at least 12 closing item tags even when limit is smaller; for limit
        // 40 it waits for 40.
        val xml = fetchRss(feedUrl, maxBytes = 380_000, stopAfterItems = limit.coerceAtLeast(12))
            ?: return emptyList()
        return parseEpisodes(xml, limit)
    }

    /**
     * parseEpisodes already drops items with no enclosure, so this is the first parsed episode of
     * the feed.
     */
    fun latestEpisode(feedUrl: String): PodcastEpisode? =
        listEpisodes(feedUrl, limit = 6).firstOrNull { it.enclosureUrl.isNotBlank() }

    /**
     * Parses text the caller already holds, with no network, and returns the first item that has
     * an enclosure.
     */
    fun parseLatestEpisode(xml: String): PodcastEpisode? = parseEpisodes(xml, limit = 1).firstOrNull()

    /**
     * Returns the response text, or null for a non-2xx status, any exception or a blank body.
     */
    private fun fetchRss(feedUrl: String, maxBytes: Int, stopAfterItems: Int): String? {
        try {
            val conn = (URL(feedUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000
                readTimeout = 20000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 PersianVpnPodcast/3.2.13")
                setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*")
                // Asks the server for an uncompressed body so the character reader sees raw XML.
                setRequestProperty("Accept-Encoding", "identity")
            }
            // Reading responseCode sends the request, and redirects have already been followed by
            // this point.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }
            // The cap is checked against characters appended before each read, so one 4096-char
            // read can overshoot it; for example 378,000 grows to 382,096.
            val out = StringBuilder(65536)
            val buf = CharArray(4096)
            // The body is decoded as UTF-8 whatever charset the feed declares.
            val reader = conn.inputStream.bufferedReader(Charsets.UTF_8)
            while (out.length < maxBytes) {
                val n = reader.read(buf)
                if (n <= 0) break
                out.append(buf, 0, n)
                // Stop reading early once enough complete items have arrived
                val chunk = out.toString()
                var count = 0
                var idx = 0
                while (true) {
                    val pos = chunk.indexOf("</item>", idx, ignoreCase = true)
                    if (pos < 0) break
                    count++
                    idx = pos + 7
                }
                // The unread rest of the stream is dropped. A partial item at the tail is
                // harmless, because the parser's item pattern needs a closing tag.
                if (count >= stopAfterItems) break
            }
            reader.close()
            conn.disconnect()
            return out.toString().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * An item without an enclosure is skipped. The id falls back to the enclosure URL when guid is
     * blank, and a blank title becomes a numbered label.
     */
    private fun parseEpisodes(xml: String, limit: Int): List<PodcastEpisode> {
        if (xml.isBlank()) return emptyList()
        val items = mutableListOf<PodcastEpisode>()
        // Lazy matching pairs each "<item>" with the nearest "</item>". Only a bare "<item>" tag
        // without attributes starts a match.
        val itemRegex = Pattern.compile("<item>([\\s\\S]*?)</item>", Pattern.CASE_INSENSITIVE)
        val matcher = itemRegex.matcher(xml)
        // limit counts kept episodes, not raw items, so skipped items do not use it up.
        while (matcher.find() && items.size < limit) {
            val chunk = matcher.group(1) ?: continue
            // Takes the first title in the item, removes an optional CDATA wrapper and strips any
            // inner tags.
            val title = Pattern.compile("<title>(?:<!\\[CDATA\\[)?([\\s\\S]*?)(?:]]>)?</title>", Pattern.CASE_INSENSITIVE)
                .matcher(chunk).let { if (it.find()) it.group(1)?.replace(Regex("<[^>]+>"), "")?.trim().orEmpty() else "" }
            val guid = Pattern.compile("<guid[^>]*>(?:<!\\[CDATA\\[)?([\\s\\S]*?)(?:]]>)?</guid>", Pattern.CASE_INSENSITIVE)
                .matcher(chunk).let { if (it.find()) it.group(1)?.trim().orEmpty() else "" }
            // The date is kept as the raw text and is not parsed; it is empty when missing.
            val pubDate = Pattern.compile("<pubDate>([^<]+)</pubDate>", Pattern.CASE_INSENSITIVE)
                .matcher(chunk).let { if (it.find()) it.group(1)?.trim().orEmpty() else "" }
            val enclosure = extractEnclosure(chunk)
            if (enclosure.isNullOrBlank()) continue
            val id = guid.ifBlank { enclosure }
            // The fallback number is items.size + 1, so it counts kept episodes; if the first raw
            // item is skipped, the next untitled one gets number 1.
            items.add(PodcastEpisode(id, title.ifBlank { "قسمت ${items.size + 1}" }, enclosure, pubDate))
        }
        return items
    }

    /**
     * Tries the enclosure url attribute, then media:content, then any http(s) link ending in .mp3
     * or .m4a in the item text; the first match wins.
     */
    private fun extractEnclosure(xml: String): String? {
        val enc = Pattern.compile("<enclosure[^>]+url=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(xml)
        if (enc.find()) return cleanUrl(enc.group(1))
        val media = Pattern.compile("<media:content[^>]+url=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(xml)
        if (media.find()) return cleanUrl(media.group(1))
        val inline = Pattern.compile("https?://[^\\s\"'<>]+\\.(?:mp3|m4a)[^\\s\"'<>]*", Pattern.CASE_INSENSITIVE).matcher(xml)
        if (inline.find()) return cleanUrl(inline.group())
        return null
    }

    /**
     * Unescapes "&amp;" and removes "&quot;". It percent-decodes only when an encoded ':' or '/'
     * appears, for example a nested "https%3A%2F%2F…" link, and this also turns '+' into a space.
     */
    private fun cleanUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var u = raw.trim().replace("&amp;", "&").replace("&quot;", "")
        try {
            if (u.contains("%3A", ignoreCase = true) || u.contains("%2F", ignoreCase = true)) {
                u = URLDecoder.decode(u, "UTF-8")
            }
        } catch (_: Exception) {}
        // Anything that does not start with "http" is rejected as null.
        return u.takeIf { it.startsWith("http") }
    }
}
