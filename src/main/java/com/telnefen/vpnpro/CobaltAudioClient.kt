package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/** Asks a Cobalt instance for the audio of a YouTube video (a tunnel or redirect URL). */
object CobaltAudioClient {

    private const val API = "https://api.cobalt.tools/"

    fun fetch(videoId: String): ResolvedStream? {
        val body = JSONObject()
            .put("url", "https://www.youtube.com/watch?v=$videoId")
            .put("downloadMode", "audio")
            .toString()
        val conn = (URL(API).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            if (conn.responseCode !in 200..299) return null
            val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val status = root.optString("status", "")
            val url = root.optString("url", "")
            if ((status != "tunnel" && status != "redirect") || url.isBlank()) return null
            ResolvedStream(
                audioUrl = url,
                videoUrl = null,
                title = root.optString("filename", videoId).substringBeforeLast('.'),
                uploader = "Cobalt",
                thumbnail = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
            )
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
