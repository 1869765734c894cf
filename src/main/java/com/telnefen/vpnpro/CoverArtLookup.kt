package com.telnefen.vpnpro

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/** Finds a cover image URL for a track: the hint, the video thumbnail, or the iTunes artwork. */
object CoverArtLookup {

    fun find(title: String, artist: String, hint: String = "", videoId: String = ""): String {
        if (hint.startsWith("http")) return hint
        if (videoId.length == 11) return "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"
        val term = "$artist $title".trim()
        if (term.length < 2) return ""
        val q = URLEncoder.encode(term, StandardCharsets.UTF_8.name())
        val body = LiveChartClient.httpGet("https://itunes.apple.com/search?term=$q&entity=song&limit=1")
            ?: return ""
        if (!body.trimStart().startsWith("{")) return ""
        return JSONObject(body).optJSONArray("results")?.optJSONObject(0)
            ?.optString("artworkUrl100", "")
            ?.replace("100x100", "400x400")
            .orEmpty()
    }
}
