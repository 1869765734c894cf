/*
 * Turns user input into a ResolvedStream by trying several public backends in a fixed order and
 * returning the first usable answer, or null. resolve first turns a query into a video id by
 * searching, then asks Innertube, Piped and the Invidious instances for streams.
 * resolveViaRadioJavan is a separate path that reads a search JSON. All HTTP goes through
 * httpGetPublic, and its null result counts as no answer.
 */
package com.telnefen.vpnpro

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Resolves a YouTube video id, or a search query, to a playable stream through the Innertube,
 * Piped and Invidious clients, and a Persian query through the Radio Javan search.
 */
object YoutubeStreamResolver {

    val INVIDIOUS = listOf(
        "https://inv.nadeko.net",
        "https://invidious.nerdvpn.de",
        "https://yewtu.be",
    )

    private val VIDEO_ID_RE = Regex("^[a-zA-Z0-9_-]{11}$")

    /** An 11-character id is resolved as is; anything else is searched first. */
    fun resolve(idOrQuery: String): ResolvedStream? {
        val s = idOrQuery.trim()
        if (s.isBlank()) return null
        // Any 11-character string of letters, digits, _ or - counts as an id, so such a query is
        // never searched. Piped is searched only when Innertube returns nothing, and the top hit
        // is taken.
        val id = if (VIDEO_ID_RE.matches(s)) s else {
            YoutubeInnertubeClient.searchVideos(s, 5).ifEmpty { PipedClient.searchVideos(s, 5) }
                .firstOrNull()?.videoId ?: return null
        }
        return YoutubeInnertubeClient.fetchStreams(id)
            ?: PipedClient.fetchStreams(id)
            ?: fetchInvidious(id)
    }

    /** First Radio Javan search hit with a full audio link. */
    fun resolveViaRadioJavan(q: String): ResolvedStream? {
        val query = q.trim()
        if (query.length < 2) return null
        val enc = URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        // The second host is tried only when the first gives no body.
        val body = httpGetPublic("https://www.radiojavan.com/api2/search?query=$enc")
            ?: httpGetPublic("https://api-rj.app/api2/search?query=$enc")
            ?: return null
        // A body that doesn't start with { is dropped before parsing.
        if (!body.trimStart().startsWith("{")) return null
        val root = JSONObject(body)
        val arr = root.optJSONArray("mp3s") ?: root.optJSONArray("songs") ?: return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without a type default to mp3, so only entries marked artist are skipped.
            if (o.optString("type", "mp3").equals("artist", true)) continue
            // Links are tried from highest to lowest quality, and the first one isFullDirectAudio
            // accepts is used; an entry with none is skipped.
            val mp3 = listOf("hq_link", "link", "lq_link").map { o.optString(it, "") }
                .firstOrNull { PlayResolveEngine.isFullDirectAudio(it) } ?: continue
            return ResolvedStream(
                mp3,
                null,
                o.optString("song", o.optString("title", query)),
                o.optString("artist", "Radio Javan"),
                o.optString("photo", ""),
            )
        }
        return null
    }

    /** `GET {instance}/api/v1/videos/{id}`: best audio-only format, else the HLS URL. */
    fun fetchInvidious(videoId: String): ResolvedStream? {
        if (!VIDEO_ID_RE.matches(videoId)) return null
        // Instances are tried in list order; any exception or unusable reply moves on to the next
        // one.
        for (base in INVIDIOUS) {
            try {
                val body = httpGetPublic("$base/api/v1/videos/$videoId") ?: continue
                if (!body.trimStart().startsWith("{")) continue
                val root = JSONObject(body)
                var audio: String? = null
                var bestBitrate = -1
                val adaptive = root.optJSONArray("adaptiveFormats")
                for (i in 0 until (adaptive?.length() ?: 0)) {
                    val f = adaptive!!.optJSONObject(i) ?: continue
                    val url = f.optString("url", "")
                    if (url.isBlank() || !f.optString("type", "").startsWith("audio/")) continue
                    // The bitrate arrives as a string and a non-numeric value counts as 0, so a
                    // format with "128000" beats one with "50000".
                    val br = f.optString("bitrate", "0").toIntOrNull() ?: 0
                    if (br > bestBitrate) {
                        bestBitrate = br
                        audio = url
                    }
                }
                val video = root.optJSONArray("formatStreams")?.optJSONObject(0)?.optString("url", "")
                    ?.takeIf { it.isNotBlank() }
                val hls = root.optString("hlsUrl", "").takeIf { it.isNotBlank() }
                // A reply with neither audio nor HLS moves on to the next instance; when only HLS
                // is found, audioUrl is empty.
                if (audio == null && hls == null) continue
                return ResolvedStream(
                    audioUrl = audio.orEmpty(),
                    videoUrl = video,
                    title = root.optString("title", "YouTube"),
                    uploader = root.optString("author", "YouTube"),
                    thumbnail = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
                    hlsUrl = hls,
                )
            } catch (_: Exception) {
            }
        }
        return null
    }

    fun httpGetPublic(url: String): String? = LiveChartClient.httpGet(url)
}
