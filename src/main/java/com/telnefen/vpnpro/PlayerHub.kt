/*
 * Central playback controller that owns one shared ExoPlayer and the state around it: current
 * title, URL, kind, playlist position and a queue of fallback URLs. Playback requests go through
 * playUrl, which picks HLS, DASH or progressive loading and builds HTTP headers for the URL's
 * host. The player's listener then drives notification refreshes, state callbacks, auto-advance
 * through the playlist and fallback on errors. When a UiBridge is attached it handles stream
 * resolution and track ends itself; without one, the hub resolves items on a worker thread and
 * falls over to queued alternates. A main-looper handler counts each playing minute toward a daily
 * task.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource

object PlayerHub {
    /**
     * Optional UI hook. When set, it supplies the HTTP factory, resolves items and decides
     * track-end handling; when null, the hub's own background resolution and error fallback paths
     * run instead.
     */
    @Volatile
    var ui: UiBridge? = null

    /**
     * Created lazily by ensurePlayer and set back to null by stopAndRelease, so a later request
     * builds a fresh instance.
     */
    @Volatile
    var player: ExoPlayer? = null
        private set

    private var hubListener: Player.Listener? = null

    /**
     * Returns the cached player, or builds one bound to the application context so it does not
     * keep an Activity alive. The listener is attached once here, and every later playUrl reuses
     * this instance.
     */
    fun ensurePlayer(ctx: Context): ExoPlayer {
        val existing = player
        if (existing != null) return existing
        val app = ctx.applicationContext
        // An empty URL matches none of the host rules, so this factory carries only the headers
        // from ui or from httpReferer as it stands at build time; playUrl builds a per-URL factory
        // for real requests.
        val dsFactory = DefaultDataSource.Factory(app, defaultHttpFactory(""))
        // Audio focus handling, pausing when headphones are unplugged and a network wake lock keep
        // streams playing while the screen is off.
        val p = ExoPlayer.Builder(app)
            .setMediaSourceFactory(DefaultMediaSourceFactory(app).setDataSourceFactory(dsFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ui?.onHubState(title, isPlaying, p.playbackState == Player.STATE_BUFFERING)
                PlayerPlaybackService.refreshNotification(app)
                notifyStateListeners()
                // XP: فقط وقتی در حال پخش
                playXpHandler.removeCallbacks(playXpTick)
                if (isPlaying) {
                    playXpApp = app
                    playXpHandler.postDelayed(playXpTick, 60_000)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                ui?.onHubState(title, p.isPlaying, playbackState == Player.STATE_BUFFERING)
                // At STATE_ENDED the UI decides first (handlesEnded defaults to true); only
                // otherwise does the hub advance, and the notification is refreshed when nothing
                // follows.
                if (playbackState == Player.STATE_ENDED) {
                    if (ui?.handlesEnded() == true) {
                        PlayerPlaybackService.refreshNotification(app)
                    } else if (!playNext()) {
                        PlayerPlaybackService.refreshNotification(app)
                    }
                } else {
                    PlayerPlaybackService.refreshNotification(app)
                }
                notifyStateListeners()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Fallback to the next queued URL happens only without a UI; with a UI attached,
                // an error just refreshes the notification.
                if (ui == null) {
                    if (tryNextAlt()) return
                }
                PlayerPlaybackService.refreshNotification(app)
            }
        }
        hubListener = listener
        p.addListener(listener)
        player = p
        return p
    }

    /**
     * Builds request headers for one URL. A factory from the UI wins outright. Otherwise an
     * explicitly set httpReferer takes precedence over the host-based referer picked below.
     */
    fun defaultHttpFactory(forUrl: String): DefaultHttpDataSource.Factory {
        ui?.buildHttpFactory(forUrl)?.let { return it }
        val headers = linkedMapOf(
            "Accept" to "*/*",
            "User-Agent" to
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
        )
        val ref = when {
            httpReferer.isNotBlank() -> httpReferer
            forUrl.contains("piped", true) -> "https://piped.private.coffee/"
            forUrl.contains("googlevideo.com", true) -> "https://www.youtube.com/"
            forUrl.contains("radiojavan.com", true) ||
                forUrl.contains("media-rj.com", true) ||
                forUrl.contains("rjassets.com", true) -> "https://www.radiojavan.com/"
            forUrl.contains("gemonline", true) ||
                forUrl.contains("onetv.app", true) ||
                forUrl.contains("cloudfront.net/stream", true) -> "https://www.gemonline.tv/"
            else -> ""
        }
        if (ref.isNotBlank()) {
            headers["Referer"] = ref
            val needsOrigin = !forUrl.contains("media-rj", true) &&
                !forUrl.contains("acast", true) &&
                !forUrl.contains("blubrry", true) &&
                !forUrl.contains("dzcdn", true) &&
                !forUrl.contains("mzstatic", true)
            if (needsOrigin) headers["Origin"] = ref.trimEnd('/')
        }
        // These URLs return a separate factory with a fixed user agent and referer, so the headers
        // assembled above are not used for them.
        if (forUrl.contains("googlevideo.com", true) || forUrl.contains("videoplayback", true)) {
            return DefaultHttpDataSource.Factory()
                .setUserAgent(
                    "com.google.android.apps.youtube.vr.oculus/1.61.48 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
                )
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000)
                .setDefaultRequestProperties(mapOf("Accept" to "*/*", "Referer" to "https://www.youtube.com/"))
        }
        val ua = headers["User-Agent"] ?: "PersianVpn/3.1.51"
        // HLS-style URLs, for example ".../live/index.m3u8", are requested with a media-player
        // user agent instead of the browser one.
        val useVlcUa = isHlsUrl(forUrl) || forUrl.contains("anixa.tv", true) ||
            forUrl.contains("playlist.php", true) || forUrl.contains(".m3u8", true)
        val uaFinal = if (useVlcUa) "VLC/3.0.20 LibVLC/3.0.20" else ua
        return DefaultHttpDataSource.Factory()
            .setUserAgent(uaFinal)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setDefaultRequestProperties(headers.filterKeys { it != "User-Agent" })
    }

    @Volatile
    var playlist: List<PlayableItem> = emptyList()

    @Volatile
    var index: Int = 0

    @Volatile
    var title: String = ""

    @Volatile
    var currentUrl: String = ""

    @Volatile
    var isVideo: Boolean = false

    @Volatile
    var httpReferer: String = ""

    /**
     * Kind of the current stream, set by every playUrl; playNext and playPrev read it to decide
     * whether to skip satellite-like items.
     */
    @Volatile
    var streamKind: String = "other"

    /**
     * Copy-on-write lets a listener remove itself while notifications run; addIfAbsent prevents
     * duplicates, and removal needs the same lambda instance that was added.
     */
    private val stateListeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    fun addStateListener(l: () -> Unit) {
        stateListeners.addIfAbsent(l)
    }

    fun removeStateListener(l: () -> Unit) {
        stateListeners.remove(l)
    }

    private fun notifyStateListeners() {
        // Each listener's exception is swallowed so one failing listener cannot stop the rest from
        // being called.
        stateListeners.forEach {
            try {
                it()
            } catch (_: Exception) {
            }
        }
    }

    /** XP: هر 60ث پلیر در حال پخش */
    private val playXpHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Runs on the main looper and re-posts itself only while the player exists and is playing;
     * once playback stops or the player is released, the chain ends until onIsPlayingChanged
     * starts it again.
     */
    private val playXpTick = object : Runnable {
        override fun run() {
            val ctx = playXpApp ?: return
            val p = player ?: return
            if (!p.isPlaying) return
            try {
                DailyTaskEngine.markProgress(ctx, "d_player_min")
            } catch (_: Exception) {
            }
            playXpHandler.postDelayed(this, 60_000)
        }
    }
    private var playXpApp: Context? = null

    @Volatile
    var userWantsStop: Boolean = false

    fun syncPlaylist(items: List<PlayableItem>, playIndex: Int) {
        playlist = items
        // Clamps the start index into range: size 5 with playIndex 9 gives 4. For an empty list
        // the upper bound becomes 0, because coerceIn(0, -1) would throw.
        index = playIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    }

    /** پخش در background — سرویس + نوار اعلان */
    fun playUrl(
        ctx: Context,
        url: String,
        trackTitle: String,
        video: Boolean,
        kind: String = "other",
    ) {
        if (url.isBlank()) return
        userWantsStop = false
        // Title and URL are stored before the source is built, so listener callbacks fired by
        // prepare already see the new values.
        title = trackTitle.ifBlank { guessTitle(url) }
        currentUrl = url.trim()
        isVideo = video
        streamKind = kind
        val p = ensurePlayer(ctx)
        val clean = url.trim()
        val mediaItem = MediaItem.fromUri(Uri.parse(clean))
        // A factory per URL so host-specific headers and httpReferer apply to this request, not
        // the ones baked into the player at creation.
        val httpFactory = defaultHttpFactory(clean).setAllowCrossProtocolRedirects(true)
        val dsFactory = DefaultDataSource.Factory(ctx.applicationContext, httpFactory)
        // Local content and file URIs are checked first so they always load progressively; HLS and
        // DASH sources use the HTTP factory directly, and everything else goes through the
        // combined factory.
        val source = when {
            clean.startsWith("content://") || clean.startsWith("file://") ->
                ProgressiveMediaSource.Factory(dsFactory).createMediaSource(mediaItem)
            isHlsUrl(clean) ->
                HlsMediaSource.Factory(httpFactory)
                    .setAllowChunklessPreparation(false)
                    .createMediaSource(mediaItem)
            isDashUrl(clean) ->
                DashMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(dsFactory).createMediaSource(mediaItem)
        }
        // Every call clears the fallback queue, so callers that want alternates (playAnyStream,
        // playSatelliteItem, playRadioItem, tryNextAlt) set them after this call returns.
        pendingAltUrls = emptyList()
        p.setMediaSource(source)
        p.prepare()
        p.playWhenReady = true
        p.volume = 1f
        p.play()
        try {
            // A failure to start the foreground service is ignored; playback itself has already
            // started.
            PlayerPlaybackService.start(ctx.applicationContext, title, isVideo)
        } catch (_: Exception) {
        }
    }

    /** لینک مستقیم رادیو/ویدیو از هر منبعی (بدون resolve یوتیوب) */
    fun playAnyStream(
        ctx: Context,
        url: String,
        titleHint: String = "",
        alts: List<String> = emptyList(),
    ) {
        val primary = url.trim()
        if (primary.isBlank()) return
        // Set before playUrl because the per-URL HTTP factory reads httpReferer while it is built.
        httpReferer = refererForMedia(primary)
        val vid = looksLikeVideo(primary) || isHlsUrl(primary) || isDashUrl(primary)
        playUrl(ctx, primary, titleHint.ifBlank { guessTitle(primary) }, vid, "stream")
        // Alternates are trimmed, then blanks, the primary and duplicates are dropped: primary "a"
        // with [" a ", "b", "b", ""] leaves ["b"].
        val others = alts.map { it.trim() }.filter { it.isNotBlank() && it != primary }.distinct()
        if (others.isNotEmpty()) {
            pendingAltUrls = others
            // Uses title after playUrl, so a guessed title is reused when an alternate plays.
            pendingAltTitle = title
            pendingAltVideo = vid
            pendingAltKind = "stream"
        }
    }

    fun isHlsUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains(".m3u8") || u.contains("/hls/") || u.contains("hls/") ||
            u.contains("format=m3u8") || u.contains("type=hls") ||
            u.contains("playlist.php") || u.contains("anixa.tv") ||
            (u.contains("playlist") && (u.contains("m3u") || u.contains("hls"))) ||
            u.contains("index-0.m3u8") || u.endsWith("m3u")
    }

    fun isDashUrl(url: String): Boolean {
        val u = url.lowercase()
        // True for ".mpd" paths, a format=mpd parameter, or any URL containing both "dash" and
        // "manifest".
        return u.contains(".mpd") || u.contains("format=mpd") ||
            (u.contains("dash") && u.contains("manifest"))
    }

    fun looksLikeVideo(url: String): Boolean {
        val u = url.lowercase()
        // For these URLs the mime parameter decides, so "mime=audio" gives false; other URLs count
        // as video by extension or an "/hls/" path.
        if (u.contains("googlevideo.com") && u.contains("mime=audio")) return false
        if (u.contains("googlevideo.com")) return u.contains("mime=video")
        return listOf(".mp4", ".mkv", ".webm", ".mov", ".m3u8", ".mpd", "/hls/").any { u.contains(it) }
    }

    fun guessTitle(url: String): String = try {
        Uri.parse(url).lastPathSegment?.substringBefore("?")?.ifBlank { null } ?: "Stream"
    } catch (_: Exception) {
        "Stream"
    }

    fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
        // The notification is refreshed only if the playback service has published its context.
        appContext()?.let { PlayerPlaybackService.refreshNotification(it) }
    }

    private fun appContext(): Context? {
        return PlayerPlaybackService.appContext
    }

    /**
     * Matches on id prefixes, title words, or the current streamKind; with kind "satellite" or
     * "tv" every item matches, but then looksLikeMusicContext is false and nothing is skipped.
     */
    private fun looksLikeSatellite(item: PlayableItem): Boolean {
        val id = item.id.lowercase()
        val t = item.title.lowercase()
        val k = streamKind.lowercase()
        return id.startsWith("sat_") || id.startsWith("tv_") || id.startsWith("live_") ||
            t.contains("mahvare") || t.contains("ماهواره") || k == "satellite" || k == "tv"
    }

    /**
     * True only for the listed kinds, so "satellite", "tv", "podcast" or any unlisted kind turns
     * off satellite skipping.
     */
    private fun looksLikeMusicContext(): Boolean {
        val k = streamKind.lowercase()
        return (k in setOf("local", "radio", "chart", "music", "yt", "audio", "other", "stream")) &&
            k !in setOf("satellite", "tv")
    }

    fun playNext(): Boolean {
        if (playlist.isEmpty()) return false
        var i = index + 1
        val skipSat = looksLikeMusicContext()
        // In a music context satellite-like items are stepped over: at index 1 with items 2 and 3
        // satellite and item 4 music, playback moves to 4. Running past the end returns false and
        // leaves index unchanged.
        while (i in playlist.indices && skipSat && looksLikeSatellite(playlist[i])) i++
        if (i !in playlist.indices) return false
        index = i
        return playPlaylistIndex(index)
    }

    fun playPrev(): Boolean {
        if (playlist.isEmpty()) return false
        var i = index - 1
        val skipSat = looksLikeMusicContext()
        while (i in playlist.indices && skipSat && looksLikeSatellite(playlist[i])) i--
        if (i !in playlist.indices) return false
        index = i
        return playPlaylistIndex(index)
    }

    /**
     * Dispatch order matters: URL schemes needing resolution come first, then live TV channels,
     * known radio stations, plain stream URLs, channel and podcast ids, and finally the UI.
     */
    private fun playPlaylistIndex(i: Int): Boolean {
        if (i !in playlist.indices) return false
        val item = playlist[i]
        title = item.title
        isVideo = item.isVideo
        val needsResolve = item.id.startsWith("yt_") ||
            item.streamUrl.startsWith("yt://") ||
            item.streamUrl.startsWith("resolve://yt/")
        if (needsResolve) {
            return resolveAndPlayBackground(item)
        }
        if (item.streamUrl.startsWith("podcast://")) {
            return resolveAndPlayBackground(item)
        }
        if (LiveTvManager.findChannel(item.id) != null) {
            return playSatelliteItem(item)
        }
        if (RadioEngine.resolveById(item.id) != null) {
            return playRadioItem(item)
        }
        if (item.streamUrl.isNotBlank()) {
            val ctx = PlayerPlaybackService.appContext ?: return false
            playUrl(
                ctx,
                item.streamUrl,
                item.title,
                item.isVideo,
                if (item.isVideo) "stream" else "radio",
            )
            return true
        }
        if (YoutubeChannelEngine.CHANNELS.any { it.id == item.id }) {
            return resolveAndPlayBackground(item)
        }
        if (PodcastEngine.findPodcast(item.id) != null) {
            return resolveAndPlayBackground(item)
        }
        ui?.onNeedResolvePlay(item)
        // Returns false when no UI is attached, so playNext reports that nothing was played.
        return ui != null
    }

    private fun playSatelliteItem(item: PlayableItem): Boolean {
        val ctx = PlayerPlaybackService.appContext ?: return false
        val ch = LiveTvManager.findChannel(item.id) ?: return false
        httpReferer = ch.referer
        val urls = LiveTvManager.uniquePlayUrls(ch)
        if (urls.isEmpty()) return false
        // The first unique URL plays now; the rest are queued only after playUrl has cleared the
        // old queue.
        playUrl(ctx, urls.first(), item.title, true, "satellite")
        pendingAltUrls = urls.drop(1)
        pendingAltTitle = item.title
        pendingAltVideo = true
        pendingAltKind = "satellite"
        return true
    }

    private fun playRadioItem(item: PlayableItem): Boolean {
        val ctx = PlayerPlaybackService.appContext ?: return false
        val st = RadioEngine.resolveById(item.id)
        if (st != null) {
            httpReferer = RadioEngine.httpRefererFor(st.streamUrl)
            // Primary URL first, then fallbacks, with duplicates and blanks removed; the head
            // plays and the tail becomes the fallback queue.
            val urls = (listOf(st.streamUrl) + st.fallbackUrls).distinct().filter { it.isNotBlank() }
            playUrl(ctx, urls.first(), item.title, false, "radio")
            pendingAltUrls = urls.drop(1)
            pendingAltTitle = item.title
            pendingAltVideo = false
            pendingAltKind = "radio"
            return true
        }
        if (item.streamUrl.isNotBlank()) {
            playUrl(ctx, item.streamUrl, item.title, false, "radio")
            return true
        }
        return false
    }

    /**
     * Fallback queue consumed one entry at a time by tryNextAlt when the player reports an error
     * without a UI.
     */
    @Volatile
    private var pendingAltUrls: List<String> = emptyList()

    @Volatile
    private var pendingAltTitle: String = ""

    @Volatile
    private var pendingAltVideo: Boolean = false

    @Volatile
    private var pendingAltKind: String = "other"

    /**
     * Replaces the queue without starting playback; because playUrl clears it, call this after
     * playUrl.
     */
    fun stashAlts(alts: List<String>, trackTitle: String, video: Boolean, kind: String) {
        pendingAltUrls = alts.filter { it.isNotBlank() }
        pendingAltTitle = trackTitle
        pendingAltVideo = video
        pendingAltKind = kind
    }

    fun tryNextAlt(): Boolean {
        val ctx = appContext() ?: return false
        if (pendingAltUrls.isEmpty()) return false
        val next = pendingAltUrls.first()
        val rest = pendingAltUrls.drop(1)
        // playUrl empties the queue, so the remainder is written back afterwards: [b, c] plays b
        // and leaves [c].
        playUrl(ctx, next, pendingAltTitle.ifBlank { title }, pendingAltVideo, pendingAltKind)
        pendingAltUrls = rest
        return true
    }

    private fun resolveAndPlayBackground(item: PlayableItem): Boolean {
        // With a UI, resolution is delegated and counted as success.
        ui?.let { it.onNeedResolvePlay(item); return true }
        val ctx = appContext() ?: return false
        // Network resolution runs off the main thread, and playUrl is posted to the main looper so
        // the player is only touched there. The method returns true before resolution finishes; a
        // failed lookup simply plays nothing.
        Thread {
            try {
                when {
                    item.streamUrl.startsWith("yt://") || item.streamUrl.startsWith("resolve://yt/") ||
                        item.id.startsWith("yt_") -> {
                        val vid = item.streamUrl.removePrefix("yt://").removePrefix("resolve://yt/")
                            .ifBlank { item.id.removePrefix("yt_") }
                        val streams = PlayResolveEngine.streamsForVideoId(vid)
                            ?: YoutubeStreamResolver.resolve(vid)
                        // An audio URL is preferred unless it is a preview clip or a manifest;
                        // otherwise the video URL is used.
                        val url = streams?.audioUrl?.takeIf {
                            it.isNotBlank() && !PlayResolveEngine.isPreviewClip(it) &&
                                !PlayResolveEngine.isManifestUrl(it)
                        }
                            ?: streams?.videoUrl?.takeIf { it.isNotBlank() }
                        if (!url.isNullOrBlank()) {
                            httpReferer = refererForMedia(url)
                            playXpHandler.post { playUrl(ctx, url, item.title, item.isVideo, "stream") }
                        }
                    }
                    item.streamUrl.startsWith("podcast://") || PodcastEngine.findPodcast(item.id) != null -> {
                        val pod = PodcastEngine.findPodcast(item.id)
                            ?: PodcastEngine.findPodcast(item.streamUrl.removePrefix("podcast://"))
                        val url = pod?.let { PodcastEngine.resolvePlayUrlCached(ctx, it) }
                        if (!url.isNullOrBlank()) playXpHandler.post { playUrl(ctx, url, item.title, false, "podcast") }
                    }
                    YoutubeChannelEngine.CHANNELS.any { it.id == item.id } -> {
                        // کانال در پس‌زمینه پخش نمی‌شود
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
        return true
    }

    /**
     * Clears fallbacks first so errors raised while stopping cannot start another URL; once player
     * is null, the XP tick ends and the next request builds a new player.
     */
    fun stopAndRelease(ctx: Context) {
        userWantsStop = true
        pendingAltUrls = emptyList()
        try {
            player?.stop()
            player?.clearMediaItems()
            player?.release()
        } catch (_: Exception) { }
        player = null
        hubListener = null
        title = ""
        PlayerPlaybackService.stop(ctx.applicationContext)
        notifyStateListeners()
    }

    fun isPlaying(): Boolean = player?.isPlaying == true

    /**
     * First match wins, so the order of these host checks decides the referer; unknown hosts get
     * an empty referer.
     */
    fun refererForMedia(url: String): String = when {
        url.contains("piped", true) -> "https://piped.private.coffee/"
        url.contains("googlevideo.com", true) -> "https://www.youtube.com/"
        url.contains("radiojavan.com", true) || url.contains("rjtv", true) ||
            url.contains("media-rj.com", true) || url.contains("rjassets.com", true) ->
            "https://www.radiojavan.com/"
        url.contains("muzrecord", true) -> "https://new.muzrecord.com/"
        url.contains("mp3.tj", true) -> "https://mp3.tj/"
        url.contains("mp3party", true) -> "https://mp3party.net/"
        url.contains("hitmo", true) -> "https://rus.hitmotop.com/"
        url.contains("cobalt", true) -> "https://cobalt.tools/"
        else -> ""
    }

    /**
     * Callbacks through which a UI takes over header building, item resolution and track-end
     * handling.
     */
    interface UiBridge {
        fun buildHttpFactory(forUrl: String): DefaultHttpDataSource.Factory?
        fun onNeedResolvePlay(item: PlayableItem)
        fun onHubState(title: String, playing: Boolean, buffering: Boolean)
        /**
         * Defaults to true, so an implementation that does not override it turns off the hub's
         * automatic advance at track end.
         */
        fun handlesEnded(): Boolean = true
    }
}
