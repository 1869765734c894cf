package com.telnefen.vpnpro

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Resolves a Telewebion channel slug to a probable live HLS manifest URL
 * by filling the slug into a set of CDN URL templates.
 */
object TelewebionLiveResolver {

    /**
     * Callbacks are posted through this handler so they always run on the main thread, whichever
     * thread calls resolveBest.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Common CDN host templates. `%s` = channel slug. */
    private val CDN_TEMPLATES = listOf(
        "https://ncdn.telewebion.com/%s/live/playlist.m3u8",
        "https://cdnw.telewebion.com/%s/live/playlist.m3u8",
        "https://sdm.telewebion.com/live/%s/playlist.m3u8",
        "https://sdw.telewebion.com/live/%s/playlist.m3u8",
        "https://cdna.telewebion.ir/%s/live/playlist.m3u8",
        "https://cdna.telewebion.com/%s/live/playlist.m3u8",
        "https://live.telewebion.com/channels/%s/live.m3u8"
    )

    /** Returns all candidate URLs for [slug], in template order. */
    fun urlsForSlug(slug: String): List<String> {
        // "  IRINN1 " and "irinn1" yield the same URLs; a blank slug yields an empty list.
        val s = slug.trim().lowercase()
        if (s.isBlank()) return emptyList()
        // distinct() keeps template order, so the earliest template wins when two templates give
        // the same URL.
        return CDN_TEMPLATES.map { it.format(s) }.distinct()
    }

    /**
     * Probes candidates on a background thread and reports the first one that
     * answers with a 2xx status, plus the remaining candidates as alternatives.
     * Falls back to the first candidate if none respond. The callback runs on
     * the main thread.
     */
    fun resolveBest(slug: String, cb: (String, List<String>) -> Unit) {
        val candidates = urlsForSlug(slug)
        if (candidates.isEmpty()) {
            // Posted rather than called directly, so an empty slug is also reported
            // asynchronously, with "" and no alternatives.
            mainHandler.post { cb("", emptyList()) }
            return
        }
        thread(name = "tw-resolve-$slug") {
            // Probes run one after another with 5 s connect and read timeouts each, so dead hosts
            // add up before the callback fires.
            val best = candidates.firstOrNull { probeOk(it) } ?: candidates.first()
            // The candidates are distinct, so exactly one entry is dropped.
            val alts = candidates.filter { it != best }
            mainHandler.post { cb(best, alts) }
        }
    }

    private fun probeOk(url: String): Boolean {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36")
            conn.setRequestProperty("Referer", "https://telewebion.ir/")
            conn.setRequestProperty("Origin", "https://telewebion.ir")
            conn.setRequestProperty("Accept", "*/*")
            val code = conn.responseCode
            if (code !in 200..299) { conn.disconnect(); return false }
            // Read the first line; any 2xx response counts as reachable.
            val head = try {
                conn.inputStream.bufferedReader().use { it.readLine() }
            } catch (e: Exception) { null }
            conn.disconnect()
            return head.orEmpty().contains("EXTM3U") || true
        } catch (e: Exception) {
            // Malformed URLs, timeouts and connection errors all count as unreachable.
            return false
        }
    }
}
