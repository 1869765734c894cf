/*
 * Finds videos and playable stream URLs by asking a list of public Piped API hosts in turn and
 * keeping the first usable answer. searchVideos and fetchStreams each walk their own host list,
 * fetch text through httpGet, and move to the next host on a null body, a parse error or an
 * unusable payload. Search rows become ChannelVideo values through extractItemsArray,
 * extractVideoId and firstThumb. Stream lookups rank entries with the pick helpers, pass every URL
 * through PlayResolveEngine.isYoutubeStreamUrl and build a ResolvedStream. There is no mutable
 * shared state, and every call blocks on network I/O.
 */
package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kullanıcı adı / şifre gerekmeden YouTube akışlarını açık Piped örneklerinden çeker.
 */
object PipedClient {
    val SEARCH_MIRRORS = listOf(
        "https://api.piped.private.coffee",
        "https://pipedapi.adminforge.de",
        "https://pipedapi.darkness.services",
    )
    val STREAM_MIRRORS = listOf(
        "https://api.piped.private.coffee",
        "https://pipedapi.adminforge.de",
        "https://pipedapi.darkness.services",
    )

    /**
     * Recomputed on each read as the union of both lists in first-seen order, so the current lists
     * give three entries.
     */
    val MIRRORS: List<String> get() = (SEARCH_MIRRORS + STREAM_MIRRORS).distinct()

    /**
     * Applied separately as connect timeout and read timeout, so an unresponsive host stalls a
     * mirror loop for at least this long before the next host is tried.
     */
    private const val TIMEOUT_MS = 5000
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"
    /**
     * Anchored, so it checks that the whole string is exactly 11 letters, digits, underscores or
     * hyphens.
     */
    private val VIDEO_ID_RE = Regex("^[a-zA-Z0-9_-]{11}$")

    /**
     * Returns an empty list for a blank query or when no host yields a matching row. With limit at
     * zero or below, every host produces an empty list and the result is empty.
     */
    fun searchVideos(query: String, limit: Int = 20): List<ChannelVideo> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        val encoded = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        // Önce filter=videos, sonuç yoksa filter=all
        for (mirror in SEARCH_MIRRORS) {
            try {
                // The filter=all request runs only when the filter=videos request returns null. A
                // valid but empty videos response is kept as is, and the row loop then finds
                // nothing.
                val body = httpGet("$mirror/search?q=$encoded&filter=videos")
                    ?: httpGet("$mirror/search?q=$encoded&filter=all")
                    ?: continue
                val arr = extractItemsArray(body) ?: continue
                val out = ArrayList<ChannelVideo>()
                for (i in 0 until arr.length()) {
                    if (out.size >= limit) break
                    val row = arr.optJSONObject(i) ?: continue
                    val type = row.optString("type", "")
                    // Rows without a type are kept, and typed rows other than stream or video are
                    // dropped.
                    if (type.isNotBlank() && type != "stream" && type != "video") continue
                    val vid = extractVideoId(row) ?: continue
                    val title = row.optString("title", "Video")
                    val uploader = row.optString("uploaderName", row.optString("uploader", ""))
                    val thumb = row.firstThumb()
                    val duration = row.optLong("duration", 0L)
                    out.add(ChannelVideo(vid, title, uploader, thumb, duration))
                }
                // An empty result does not return; it falls through so the next host gets a
                // chance.
                if (out.isNotEmpty()) return out
            } catch (_: Exception) {
            }
        }
        return emptyList()
    }

    /**
     * Returns null before any network access when the ID fails VIDEO_ID_RE, and after the loop
     * when no host gave usable audio or video.
     */
    fun fetchStreams(videoId: String): ResolvedStream? {
        if (!VIDEO_ID_RE.matches(videoId)) return null
        for (mirror in STREAM_MIRRORS) {
            try {
                val body = httpGet("$mirror/streams/$videoId") ?: continue
                // Skips bodies that cannot be a JSON object before parsing; parse failures would
                // also be caught below.
                if (!body.trimStart().startsWith("{")) continue
                val root = JSONObject(body)
                // Bot/login placeholder dönen örnekleri atla
                val errMsg = root.optString("message", root.optString("error", ""))
                if (errMsg.contains("LOGIN", true) || errMsg.contains("bot", true) ||
                    errMsg.contains("Sign in", true) || errMsg.contains("SignInConfirm", true)
                ) {
                    continue
                }
                val title = root.optString("title", "")
                // A response without a title is treated as unusable, even if it lists streams.
                if (title.isBlank()) continue
                val uploader = root.optString("uploader", root.optString("uploaderName", "YouTube"))
                val thumb = root.optString("thumbnailUrl", "").ifBlank {
                    "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"
                }
                // Blank values and URLs rejected by isYoutubeStreamUrl both become null, so the
                // when below only sees accepted URLs.
                val hls = root.optString("hls", "").takeIf { it.isNotBlank() && PlayResolveEngine.isYoutubeStreamUrl(it) }
                val dash = root.optString("dash", "").takeIf { it.isNotBlank() && PlayResolveEngine.isYoutubeStreamUrl(it) }
                val audio = pickBestAudio(root.optJSONArray("audioStreams"))
                    ?.takeIf { PlayResolveEngine.isYoutubeStreamUrl(it) }
                // Muxed videoStreams are tried first, then videoOnlyStreams, then adaptiveFormats;
                // each fallback runs only when the previous picker returns null.
                val pickedVideo =
                    pickBestVideo(root.optJSONArray("videoStreams"))
                        ?: pickBestVideo(root.optJSONArray("videoOnlyStreams"))
                        ?: pickBestFromAdaptive(root.optJSONArray("adaptiveFormats"), wantAudio = false)
                val video = pickedVideo?.takeIf { PlayResolveEngine.isYoutubeStreamUrl(it) }
                val adaptiveAudio =
                    pickBestFromAdaptive(root.optJSONArray("adaptiveFormats"), wantAudio = true)
                        ?.takeIf { PlayResolveEngine.isYoutubeStreamUrl(it) }
                // The audioStreams choice is preferred over adaptive audio.
                val playAudio = audio ?: adaptiveAudio
                // Öncelik: m3u8 video, HLS, DASH, ardından progresif video
                val playVideo = when {
                    // Example: video is a progressive videoplayback URL, hls and dash are null,
                    // and audio exists. The third and fourth branches do not match, and else
                    // yields hls ?: video, which is the video URL.
                    !video.isNullOrBlank() && video.contains(".m3u8", ignoreCase = true) -> video
                    !hls.isNullOrBlank() -> hls
                    !dash.isNullOrBlank() -> dash
                    !video.isNullOrBlank() && playAudio == null -> video
                    !video.isNullOrBlank() && !video.contains("videoplayback", ignoreCase = true) -> video
                    else -> hls ?: video
                }
                val videoOk = !playVideo.isNullOrBlank() && PlayResolveEngine.isYoutubeStreamUrl(playVideo)
                // The host is skipped only when there is neither audio nor an accepted video URL.
                if (playAudio.isNullOrBlank() && !videoOk) continue
                // With no audio, audioUrl is an empty string. With no video, videoUrl reuses the
                // audio URL.
                return ResolvedStream(
                    audioUrl = playAudio ?: "",
                    videoUrl = playVideo ?: playAudio,
                    title = title,
                    uploader = uploader,
                    thumbnail = thumb,
                    hlsUrl = hls,
                    dashUrl = dash,
                )
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Accepts either a bare JSON array or an object holding items, videos or relatedStreams,
     * checked in that order. Other text yields null, and malformed JSON throws to the caller's
     * catch.
     */
    fun extractItemsArray(body: String): JSONArray? {
        val t = body.trimStart()
        if (t.startsWith("[")) return JSONArray(t)
        if (!t.startsWith("{")) return null
        val root = JSONObject(t)
        return root.optJSONArray("items")
            ?: root.optJSONArray("videos")
            ?: root.optJSONArray("relatedStreams")
    }

    /**
     * Each candidate is checked in order, and the first valid 11-character ID wins. Example: url
     * "/watch?v=abcdefghijk&t=5" has no exact match, contains "v=", and the 11 characters after it
     * give abcdefghijk. A thumbnail ".../vi/abcdefghijk/hqdefault.jpg" resolves through the vi/
     * branch.
     */
    fun extractVideoId(row: JSONObject): String? {
        listOf(
            row.optString("id", ""),
            row.optString("videoId", ""),
            row.optString("url", ""),
            row.optString("thumbnail", ""),
            row.optString("thumbnailUrl", ""),
        ).forEach { candidate ->
            when {
                VIDEO_ID_RE.matches(candidate) -> return candidate
                candidate.contains("v=") -> {
                    val id = candidate.substringAfter("v=").take(11)
                    if (VIDEO_ID_RE.matches(id)) return id
                }
                candidate.startsWith("/watch") -> {
                    val id = candidate.substringAfter("v=").take(11)
                    if (VIDEO_ID_RE.matches(id)) return id
                }
                candidate.contains("vi/") -> {
                    val id = candidate.substringAfter("vi/").take(11)
                    if (VIDEO_ID_RE.matches(id)) return id
                }
            }
        }
        // As a last resort, takes the first run of 11 ID characters anywhere in url, or null when
        // there is none.
        return Regex("([a-zA-Z0-9_-]{11})").find(row.optString("url", ""))?.groupValues?.get(1)
            ?.takeIf { VIDEO_ID_RE.matches(it) }
    }

    /**
     * Prefers thumbnail, then thumbnailUrl, and returns an empty string when nothing usable is
     * found.
     */
    private fun JSONObject.firstThumb(): String {
        optString("thumbnail", optString("thumbnailUrl", "")).takeIf { it.isNotBlank() }?.let { return it }
        val arr = optJSONArray("thumbnail") ?: return ""
        return arr.optJSONObject(0)?.optString("url", "") ?: ""
    }

    /**
     * Picks the highest bitrate among entries whose mime type or codec marks them as audio. When
     * none qualifies, it returns the first non-blank URL.
     */
    private fun pickBestAudio(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        var best: String? = null
        var bestBitrate = -1
        var bestAny: String? = null
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val url = s.optString("url", "")
            if (url.isBlank()) continue
            if (bestAny == null) bestAny = url
            val bitrate = s.optInt("bitrate", s.optInt("quality", 0))
            val mime = s.optString("mimeType", "").lowercase()
            val codec = s.optString("codec", "")
            val isAudio = mime.startsWith("audio/") || mime.contains("audio") ||
                codec.contains("opus", true) || codec.contains("mp4a", true)
            // Because the comparison is >= from a start of -1, an audio entry with bitrate 0 is
            // still taken, and ties go to the later entry.
            if (isAudio && bitrate >= bestBitrate) {
                bestBitrate = bitrate
                best = url
            }
        }
        return best ?: bestAny
    }

    /**
     * Scores each non-audio entry and keeps the highest, with ties going to the later entry.
     * Example: a muxed 360p entry scores 1360 and beats a video-only 1080p entry scoring 1080.
     * Entries without height fall back to the quality label, or to 1.
     */
    private fun pickBestVideo(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        var best: String? = null
        var bestH = -1
        var bestAny: String? = null
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val url = s.optString("url", "")
            if (url.isBlank()) continue
            if (bestAny == null) bestAny = url
            val mime = s.optString("mimeType", "").lowercase()
            if (mime.startsWith("audio/")) continue
            // When the videoOnly flag is missing, a video mime type without mp4 counts as
            // video-only.
            val videoOnly = s.optBoolean("videoOnly", mime.contains("video") && !mime.contains("mp4"))
            val h = s.optInt("height", 0)
            val q = s.optString("quality", "")
            val score = when {
                h > 0 -> h + if (videoOnly) 0 else 1000
                q.contains("1080") -> 1080
                q.contains("720") -> 720
                q.contains("480") -> 480
                q.contains("360") -> 360
                else -> 1
            }
            if (score >= bestH) {
                bestH = score
                best = url
            }
        }
        return best ?: bestAny
    }

    /**
     * Unlike the other pickers, this has no any-entry fallback and returns null when nothing
     * matches the wanted kind. Audio ranks by bitrate; video ranks by height, or by bitrate when
     * height is missing.
     */
    private fun pickBestFromAdaptive(arr: JSONArray?, wantAudio: Boolean): String? {
        if (arr == null || arr.length() == 0) return null
        var best: String? = null
        var bestScore = -1
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val url = s.optString("url", "")
            if (url.isBlank()) continue
            val mime = s.optString("mimeType", s.optString("type", "")).lowercase()
            val isAudio = mime.startsWith("audio/") || mime.contains("audio")
            val isVideo = mime.startsWith("video/") || mime.contains("video")
            if (wantAudio && !isAudio) continue
            if (!wantAudio && !isVideo) continue
            val h = s.optInt("height", 0)
            val br = s.optInt("bitrate", s.optInt("averageBitrate", 0))
            val score = if (wantAudio) br else if (h > 0) h else br
            if (score >= bestScore) {
                bestScore = score
                best = url
            }
        }
        return best
    }

    fun httpGet(urlStr: String): String? {
        // The connection is opened outside the try, so a malformed URL throws to the caller, where
        // both fetch loops catch it.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json, */*")
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from http to https ends in a non-2xx code and null.
            instanceFollowRedirects = true
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val t = text.trimStart()
            // HTML error or challenge pages served with a 2xx status become null, so callers move
            // to the next host.
            if (t.startsWith("<!") || t.startsWith("<html", ignoreCase = true)) null else text
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit, including the early return for a non-2xx code.
            conn.disconnect()
        }
    }
}
