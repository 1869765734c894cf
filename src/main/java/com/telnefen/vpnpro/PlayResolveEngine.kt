/*
 * Turns a track's title, artist, hints and chart metadata into one playable ResolvedStream, or
 * null when nothing suitable is found. resolveTrack sends each chart track either to
 * resolveViaYoutubeSearch or to resolve. resolve tries, in order, a direct audio hint, the MP3
 * portals, a known video id, the resolveViaRadioJavan fast path, YouTube searches and a final
 * portal lookup. Every candidate stream passes through URL classifiers (preview clip, manifest,
 * YouTube stream, playable audio) and the token check titlesAlign. The object holds no mutable
 * state; its fallbacks are network calls whose exceptions are swallowed so that the next step
 * runs.
 */
package com.telnefen.vpnpro

object PlayResolveEngine {

    /**
     * Lowercase substrings matched against the lowercased "title artist" text by isPersianContext;
     * a match anywhere in the text counts, including inside a longer word.
     */
    private val PERSIAN_NAME_MARKERS = listOf(
        "yeganeh", "chavoshi", "shajarian", "googoosh", "hayedeh", "shadmehr", "aghili",
        "khosravi", "behnam bani", "ali yasini", "sirvan", "homayoun", "hichkas", "zedbazi",
        "masih", "arash ap", "ghorbani", "dariush", "reza bahram", "behnam", "ebi", "andy",
        "black cats", "radio javan", "persian", "farsi", "irani", "tehran", "shirazi",
        "gole yakh", "delam tang", "behet ghol", "ashegh", "nafas",
    )

    /**
     * Matches a whole string that is exactly an 11-character video id.
     */
    private val YT_ID = Regex("^[A-Za-z0-9_-]{11}$")
    private val YT_IN_URL = Regex("""(?:v=|/embed/|/shorts/|youtu\.be/)([A-Za-z0-9_-]{11})""")
    /**
     * Captures an id embedded in an internal track id, where "yt" (optionally followed by "_" or
     * "-") sits at the start or after an underscore, as in "chart_yt_abcDEF12345".
     */
    private val YT_IN_ID = Regex("""(?:^|_)yt[_-]?([A-Za-z0-9_-]{11})(?:_|$|\b)""")

    /**
     * Returns the first id found across the blobs, in argument order, and tries the three patterns
     * in turn on each blob; null and blank blobs are skipped, and the empty string means no id was
     * found.
     */
    fun extractYoutubeVideoId(vararg blobs: String?): String {
        for (raw in blobs) {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) continue
            if (YT_ID.matches(s)) return s
            YT_IN_URL.find(s)?.groupValues?.get(1)?.let { return it }
            YT_IN_ID.find(s)?.groupValues?.get(1)?.let { return it }
        }
        return ""
    }

    /**
     * True when any character falls in the Unicode Arabic block U+0600–U+06FF, which also covers
     * Persian script.
     */
    fun looksPersian(text: String): Boolean =
        text.any { it.code in 0x0600..0x06FF }

    fun isPersianContext(
        title: String,
        artist: String = "",
        region: String = "",
        platform: String = "",
        chartKey: String = "",
    ): Boolean {
        // The explicit region, platform and chart-key flags are checked before the text
        // heuristics; any one of them decides the result alone.
        if (region.equals("persian", ignoreCase = true)) return true
        if (platform.equals("radiojavan", ignoreCase = true)) return true
        if (platform.equals("persian", ignoreCase = true)) return true
        if (chartKey.startsWith("persian", ignoreCase = true)) return true
        // Only title and artist are inspected for script or marker names, never the region or
        // platform strings.
        val blob = "$title $artist"
        if (looksPersian(blob)) return true
        val low = blob.lowercase()
        return PERSIAN_NAME_MARKERS.any { low.contains(it) }
    }

    /**
     * Kept as a second name for isPreviewClip; both return the same result for every URL.
     */
    fun isDirectPreview(url: String): Boolean = isPreviewClip(url)

    fun isPreviewClip(url: String): Boolean {
        val u = url.lowercase()
        // Non-HTTP strings, including an empty hint, are never treated as preview clips; "https"
        // also passes this prefix check.
        if (!u.startsWith("http")) return false
        if (u.contains("dzcdn.net")) return true
        if (u.contains("deezer") && u.contains("preview")) return true
        if (u.contains("itunes-assets") || u.contains("audio-ssl.itunes") ||
            u.contains("mzstatic.com")) return true
        if (u.contains("preview") && (u.contains("itunes") || u.contains("apple") ||
                    u.contains("deezer"))) return true
        return false
    }

    /**
     * Detects HLS or DASH manifest links by extension, path or query markers; these are rejected
     * as direct audio and handled through hlsUrl instead.
     */
    fun isManifestUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains(".m3u8") || u.contains(".mpd") || u.contains("/manifest/") ||
        u.contains("format=m3u8") || u.contains("format=mpd") || u.contains("hls_playlist")
    }

    // Accepts YouTube stream hosts (googlevideo, videoplayback, Piped proxies).
    // Odysee / LBRY CDNs are rejected.
    fun isYoutubeStreamUrl(url: String): Boolean {
        val u = url.lowercase()
        if (u.contains("odycdn") || u.contains("odysee") || u.contains("lbry.")) return false
        return u.contains("googlevideo.com") || u.contains("videoplayback") ||
            (u.contains("piped") && (u.contains("proxy") || u.contains("videoplayback")))
    }

    /**
     * Classification order matters: previews and manifests are excluded first, so a YouTube stream
     * URL that carries a preview marker is still rejected.
     */
    fun isPlayableAudioUrl(url: String): Boolean {
        val u = url.lowercase()
        if (!u.startsWith("http")) return false
        if (isPreviewClip(u) || isManifestUrl(u)) return false
        if (isYoutubeStreamUrl(u)) return true
        // Host and path fragments, file extensions and a "mime=audio" query that mark a URL as
        // full audio; matching is a plain substring test on the lowercased URL.
        val ok = listOf(
            "media-rj", "radiojavan", "rj-assets", "api-rj",
            "sr-api.ir", "muzrecord",
            "mp3.tj", "mp3party", "hitmo", "hitmotop",
            "cobalt", "/tunnel", "/engine/download.php",
            ".mp3", ".m4a", ".aac", "mime=audio",
        )
        return ok.any { u.contains(it) }
    }

    /**
     * The same result as isPlayableAudioUrl, since that method already rejects previews and
     * manifests; used as the gate for trusting a caller-supplied hint.
     */
    fun isFullDirectAudio(url: String): Boolean =
        isPlayableAudioUrl(url) && !isPreviewClip(url) && !isManifestUrl(url)

    /** Fast path: a full direct audio hint, or a Radio Javan lookup for Persian tracks. */
    fun resolveInstant(
        title: String,
        artist: String,
        previewHint: String = "",
        forcePersian: Boolean = false,
        forceForeign: Boolean = false,
    ): ResolvedStream? {
        // A hint that is a full direct audio URL wins at once and is wrapped without any network
        // call.
        val hint = previewHint.trim()
        if (isFullDirectAudio(hint)) return audioStream(hint, title, artist)
        // An artist that is blank or looks like a portal label is dropped, so it does not pollute
        // the lookup text or the title match.
        val a = artist.trim().takeIf { it.isNotBlank() && !looksLikePortalLabel(it) } ?: ""
        val blob = "$title $a".trim().ifBlank { title }

        // forceForeign overrides both forcePersian and the detected context; otherwise the lookup
        // runs when either one holds.
        if (!forceForeign && (forcePersian || isPersianContext(title, a))) {
            try {
                val fromBlob = YoutubeStreamResolver.resolveViaRadioJavan(blob)
                if (fromBlob != null && !isPreviewClip(fromBlob.audioUrl) &&
                    titlesAlign(title, a, fromBlob)) return fromBlob
                // Retries with the bare title only when the artist actually changed the lookup
                // text; results that fail titlesAlign or are preview clips are discarded.
                if (title.isNotBlank() && title != blob) {
                    val fromTitle = YoutubeStreamResolver.resolveViaRadioJavan(title)
                    if (fromTitle != null && !isPreviewClip(fromTitle.audioUrl) &&
                        titlesAlign(title, a, fromTitle)) return fromTitle
                }
            } catch (e: Exception) {
            }
        }

        return null
    }

    /**
     * Resolves a playable stream for a track: direct hint, MP3 portals for portal methods,
     * a known video id, then YouTube searches, then portals again.
     */
    fun resolve(
        title: String,
        artist: String,
        videoId: String,
        previewHint: String = "",
        youtubeQuery: String = "",
        forcePersian: Boolean = false,
        method: String = "auto",
        forceForeign: Boolean = false,
    ): ResolvedStream? {
        val hint = previewHint.trim()
        if (isFullDirectAudio(hint)) {
            return audioStream(hint, title, artist)
        }

        // The method is normalised so that, for example, " Piped " selects the piped branch.
        val m = method.trim().lowercase()
        // Portal-only methods return straight from the portals and never fall through to YouTube.
        if (m == "muzrecord") {
            return DirectMp3Portals.resolve(title, artist, foreignOnly = true)
                ?.takeIf { titlesAlign(title, artist, it) }
        }

        // Without forceForeign, a portal lookup by title and artist is retried with an empty
        // artist when it yields no aligned result.
        if (m == "portal" || m == "mp3" || m == "mp3tj") {
            if (forceForeign) {
                return DirectMp3Portals.resolve(title, artist, foreignOnly = true)
                    ?.takeIf { titlesAlign(title, artist, it) }
            }
            return DirectMp3Portals.resolve(title, artist)
                ?.takeIf { titlesAlign(title, artist, it) }
                ?: DirectMp3Portals.resolve(title, "")
                    ?.takeIf { titlesAlign(title, artist, it) }
        }

        // videoId is checked before youtubeQuery, so a query holding a URL can also supply the id;
        // once an id is found, the stream result for it is final even when it is null.
        val vid = extractYoutubeVideoId(videoId.trim(), youtubeQuery.trim())
        if (vid.length == 11) {
            return streamsForVideoId(vid, m)
        }

        // Same artist cleaning as resolveInstant, so later queries and title checks ignore portal
        // labels.
        val cleanArtist = artist.trim().takeIf { it.isNotBlank() && !looksLikePortalLabel(it) } ?: ""

        // The instant result is re-checked against the cleaned artist before it is accepted.
        resolveInstant(title, cleanArtist, previewHint, forcePersian, forceForeign)
            ?.takeIf { titlesAlign(title, cleanArtist, it) }?.let { return it }

        val portal = (if (forceForeign) DirectMp3Portals.resolve(title, cleanArtist, foreignOnly = true)
            else DirectMp3Portals.resolve(title, cleanArtist))
            ?.takeIf { titlesAlign(title, cleanArtist, it) }
        if (portal != null) return portal

        // An insertion-ordered set keeps query priority and drops duplicates, such as a caller
        // query equal to a generated one.
        val queries = linkedSetOf<String>()
        // A caller query is used only when it is not itself a video id or URL.
        youtubeQuery.trim().takeIf { it.length >= 2 && extractYoutubeVideoId(it).isEmpty() }
            ?.let { queries += it }
        queries += "$title $cleanArtist official audio".trim()
        queries += "$title $cleanArtist audio".trim()
        queries += "$title $cleanArtist lyrics".trim()
        // The extra query is added only under forcePersian, not for contexts merely detected by
        // isPersianContext.
        if (forcePersian && !forceForeign && cleanArtist.isNotBlank()) {
            queries += "$title $cleanArtist radio javan"
        }

        // Each query runs a scored search and, on the best-scoring id, a stream fetch; a failed
        // fetch moves on to the next query instead of trying other ids.
        for (q in queries) {
            if (q.length < 2) continue
            val found = pickMatchingVideoId(q, title, cleanArtist) ?: continue
            streamsForVideoId(found, m)?.let { return it }
        }
        // Last resort: a title-only portal lookup, skipped when foreign results are forced.
        if (!forceForeign) {
            DirectMp3Portals.resolve(title, "")
                ?.takeIf { titlesAlign(title, "", it) }?.let { return it }
        }
        return null
    }

    /** True when the artist field looks like a download-portal label rather than an artist. */
    fun looksLikePortalLabel(artist: String): Boolean {
        val a = artist.trim().lowercase()
        // Single-character or empty artists are never treated as labels.
        if (a.length < 2) return false
        val markers = listOf(
            "musicfa", "ganja", "radio javan", "upmusics", "nex1", "beeptunes",
            "nicmusic", "musicdel", "mybia", "avanmusic", "navahang", "muzrecord",
            "mp3.tj", "mp3 tj", "hitmo", "mp3party", "portal", "youtube→mp3",
            "pop-music", "download1", "wikisound", "persianrap", "tikmusics",
            "dj mix", "remixland", "ritmon", "musicema",
        )
        return markers.any { a.contains(it) }
    }

    /**
     * A hit is accepted only if at least one normalised title token overlaps the hit's title or
     * uploader tokens. Example: want "Summer Rain" by "Blue Band" gives summer, rain, blue, band;
     * a hit titled "Summer Rain (Live)" gives summer, rain, live, so the title hits are 2 and the
     * match holds.
     */
    fun titlesAlign(wantTitle: String, wantArtist: String, hit: ResolvedStream): Boolean {
        val want = normalizeTokens("$wantTitle $wantArtist")
        // With no usable tokens (all shorter than three characters or stop words), any hit with a
        // non-blank audio URL passes.
        if (want.isEmpty()) return hit.audioUrl.isNotBlank()
        val got = normalizeTokens("${hit.title} ${hit.uploader}")
        if (got.isEmpty()) return false
        // Tokens match by containment in either direction, so "rain" also matches "rainy".
        val overlap = want.count { w -> got.any { it.contains(w) || w.contains(it) } }
        val titleOnly = normalizeTokens(wantTitle)
        if (titleOnly.isNotEmpty()) {
            val titleHit = titleOnly.count { w -> got.any { it.contains(w) || w.contains(it) } }
            if (titleHit == 0) return false
        }
        return overlap >= 1
    }

    /**
     * Splits on any run of non-letter, non-digit characters, keeps tokens of at least three
     * characters and drops common filler words that would otherwise match almost any result.
     */
    private fun normalizeTokens(s: String): List<String> =
        s.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .map { it.trim() }
            .filter { it.length >= 3 }
            .filter { it !in setOf("the", "and", "official", "audio", "lyrics", "video", "mp3", "full") }

    /** @param method auto | innertube | piped | invidious | cobalt | portal */
    fun streamsForVideoId(videoId: String, method: String = "auto"): ResolvedStream? {
        // Portal methods have no video-id path, so null is returned without any network call.
        val m = method.trim().lowercase()
        if (m == "muzrecord" || m == "portal" || m == "mp3" || m == "mp3tj") return null

        // Each method maps to an ordered list of fetchers; "auto" and unknown methods try every
        // client once.
        val steps: List<() -> ResolvedStream?> = when (m) {
            "innertube", "youtube", "yt" -> listOf(
                { YoutubeInnertubeClient.fetchStreams(videoId) },
                { YoutubeStreamResolver.resolve(videoId) },
                { CobaltAudioClient.fetch(videoId) },
            )
            "piped" -> listOf(
                { PipedClient.fetchStreams(videoId) },
            )
            "invidious", "inv" -> listOf(
                { YoutubeStreamResolver.fetchInvidious(videoId) },
                { YoutubeStreamResolver.resolve(videoId) },
            )
            "cobalt" -> listOf(
                { CobaltAudioClient.fetch(videoId) },
            )
            else -> listOf(
                { YoutubeInnertubeClient.fetchStreams(videoId) },
                { PipedClient.fetchStreams(videoId) },
                { YoutubeStreamResolver.fetchInvidious(videoId) },
                { CobaltAudioClient.fetch(videoId) },
            )
        }
        // Steps run in order, and a step that throws or yields an unusable hit falls through to
        // the next.
        for (step in steps) {
            try {
                val hit = step() ?: continue
                if (isPreview(hit)) continue
                // Audio URLs are accepted when full and direct, or unconditionally when the
                // uploader is "Cobalt"; otherwise an HLS URL, then a YouTube video stream URL,
                // qualifies the hit.
                if (hit.audioUrl.isNotBlank() && (isFullDirectAudio(hit.audioUrl) ||
                        hit.uploader.equals("Cobalt", ignoreCase = true))) return hit
                if (!hit.hlsUrl.isNullOrBlank()) return hit
                if (!hit.videoUrl.isNullOrBlank() && isYoutubeStreamUrl(hit.videoUrl)) return hit
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Shazam tracks and non-Persian "top_" charts take the YouTube-first path; all other tracks go
     * through resolve with context flags derived here.
     */
    fun resolveTrack(track: ChartTrack): ResolvedStream? {
        // Shazam and global top charts go straight to YouTube search.
        if (track.source.contains("shazam", ignoreCase = true) ||
            track.platform.contains("shazam", ignoreCase = true) ||
            (track.region != "persian" && track.source.startsWith("top_"))
        ) {
            return resolveViaYoutubeSearch(track)
        }

        // A preview URL is passed on only when it is full direct audio; short clips become an
        // empty hint.
        val hint = track.previewUrl.takeIf { isFullDirectAudio(it) }.orEmpty()
        val persian = isPersianContext(
            title = track.title,
            artist = track.artist,
            region = track.region,
            platform = track.platform,
            chartKey = track.source,
        )
        val foreign = !persian && track.region != "persian"
        return resolve(
            track.title, track.artist, extractYoutubeVideoId(track.videoId, track.id),
            hint,
            track.searchQuery.ifBlank { "${track.title} ${track.artist} official audio" },
            forcePersian = persian,
            forceForeign = foreign,
        )
    }

    // Known video id first, then YouTube searches, then MP3 portals, then the general resolver.
    fun resolveViaYoutubeSearch(track: ChartTrack, method: String = "auto"): ResolvedStream? {
        // A blank title ends the search at once, since every query and match depends on it.
        val t = track.title.trim()
        val a = track.artist.trim()
        if (t.isBlank()) return null
        // A stored 11-character id is tried first and accepted when it gives either audio or
        // video.
        if (track.videoId.length == 11) {
            streamsForVideoId(track.videoId, method)?.let {
                if (it.audioUrl.isNotBlank() || !it.videoUrl.isNullOrBlank()) return it
            }
        }
        // The query order is fixed by the insertion-ordered set; the list filter drops short or
        // empty entries, such as an absent search query.
        val queries = linkedSetOf(
            "$t $a official audio",
            "$t $a audio",
            "$t $a lyrics",
            "$t $a",
            track.searchQuery.trim().takeIf { it.length >= 3 }.orEmpty(),
        ).filter { it.length >= 3 }
        for (q in queries) {
            val vid = pickMatchingVideoId(q, t, a) ?: continue
            val hit = streamsForVideoId(vid, method) ?: continue
            if (hit.audioUrl.isNotBlank() || !hit.videoUrl.isNullOrBlank()) return hit
        }
        // Second pass: unscored search results are taken in order, so any result with a valid id
        // and a stream is accepted without a title check.
        for (q in queries) {
            val extras = try {
                YoutubeChannelEngine.searchVideos(q, limit = 8)
            } catch (e: Exception) {
                emptyList()
            }
            for (v in extras) {
                if (v.videoId.length != 11) continue
                val hit = streamsForVideoId(v.videoId, method) ?: continue
                if (hit.audioUrl.isNotBlank() || !hit.videoUrl.isNullOrBlank()) return hit
            }
        }
        // Portal results still need titlesAlign to pass before they are returned.
        DirectMp3Portals.resolve(t, a)
            ?.takeIf { titlesAlign(t, a, it) }?.let { return it }
        // Falls back to the general resolver with no Persian or foreign forcing.
        return resolve(
            t, a, track.videoId,
            previewHint = "",
            youtubeQuery = "$t $a",
            forcePersian = false,
            method = method,
            forceForeign = false,
        )
    }

    /**
     * A hit counts as a preview when it is flagged or when its audio URL looks like a preview
     * clip.
     */
    fun isPreview(hit: ResolvedStream): Boolean =
        hit.isPreview || isPreviewClip(hit.audioUrl)

    fun pickMatchingVideoId(query: String, title: String, artist: String): String? {
        // Searches move to the next source only when the previous one returns nothing; an
        // exception from any source ends the search with an empty list.
        val hits = try {
            YoutubeInnertubeClient.searchVideos(query, limit = 10)
                .ifEmpty { YoutubeInnertubeClient.searchVideos("$title $artist", 10) }
                .ifEmpty { PipedClient.searchVideos(query, 8) }
                .ifEmpty { PipedClient.searchVideos("$title $artist", 8) }
                .ifEmpty { YoutubeChannelEngine.searchVideos(query, limit = 8) }
                .ifEmpty { YoutubeChannelEngine.searchVideos("$title $artist", limit = 8) }
        } catch (e: Exception) {
            emptyList()
        }
        if (hits.isEmpty()) return null
        val wantArtist = artist.trim().takeIf { it.isNotBlank() && !looksLikePortalLabel(it) }.orEmpty()
        val wantTitle = title.trim()
        // Scoring: +5 when the artist appears in the video title or uploader, +8 when the full
        // title appears in the video title, +2 per title token found. For "Summer Rain" by "Blue
        // Band", "Blue Band - Summer Rain" scores 5+8+2+2 = 17.
        val scored = hits.map { v ->
            var s = 0
            if (wantArtist.length >= 3 && (v.title.contains(wantArtist, true) || v.uploader.contains(wantArtist, true))) s += 5
            if (wantTitle.length >= 3 && v.title.contains(wantTitle, true)) s += 8
            normalizeTokens(wantTitle).forEach { t -> if (v.title.contains(t, true)) s += 2 }
            v to s
        }.filter { it.second > 0 }
        if (scored.isEmpty()) return null
        // On ties, maxByOrNull keeps the first of the equal scores, which is the earliest search
        // result.
        val best = scored.maxByOrNull { it.second } ?: return null
        if (best.second < 2) return null
        return best.first.videoId
    }

    /**
     * Wraps a direct audio URL as a stream without video or thumbnail, naming the uploader "audio"
     * when the artist is blank.
     */
    private fun audioStream(url: String, title: String, artist: String) =
        ResolvedStream(
            audioUrl = url,
            videoUrl = null,
            title = title,
            uploader = artist.ifBlank { "audio" },
            thumbnail = "",
        )
}
