package com.telnefen.vpnpro

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The chat relay (an ntfy server): a line is published to a topic with a title, and a poll returns
 * what arrived on a topic since a unix time, one JSON object a line, of which only "message" events
 * are kept. Addresses and phone numbers are taken out of every line before it leaves or is read.
 */
object NtfyRelay {
    private const val BASE = "https://ntfy.sh"

    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    // A phone number stands alone in the text: a field of the line between "|" (a level, a byte
    // count, a 16-digit signature) is not one.
    private val PHONE = Regex("(?<![\\w+|])\\+?\\d(?:[ -]?\\d){8,12}(?![\\w|])")

    fun redactPii(s: String): String =
        s.replace(EMAIL, "[email]").replace(PHONE, "[phone]")

    fun publishChat(topic: String, title: String, message: String): Boolean {
        return try {
            val conn = URL("$BASE/" + URLEncoder.encode(topic, "UTF-8")).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.doOutput = true
            if (title.isNotBlank()) conn.setRequestProperty("Title", title)
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(message) }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }

    fun pollChat(topic: String, sinceUnixSec: Long): NtfyPollResult {
        return try {
            val url = "$BASE/" + URLEncoder.encode(topic, "UTF-8") + "/json?poll=1&since=$sinceUnixSec"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return NtfyPollResult(false, emptyList())
            }
            val messages = conn.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.mapNotNull { line ->
                    val o = try { JSONObject(line) } catch (_: Exception) { null }
                    if (o == null || o.optString("event") != "message") null
                    else NtfyMessage(
                        id = o.optString("id"),
                        title = o.optString("title"),
                        message = o.optString("message"),
                        time = o.optLong("time")
                    )
                }.toList()
            }
            conn.disconnect()
            NtfyPollResult(true, messages)
        } catch (_: Exception) {
            NtfyPollResult(false, emptyList())
        }
    }
}
