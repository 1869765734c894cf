/*
 * Describes an MP3 search site and builds its search address from a query. The query is UTF-8
 * form-encoded, so "a b" becomes "a+b".
 */
package com.telnefen.vpnpro

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** سایت جستجوی MP3 و شیوهٔ ساخت نشانی جستجوی آن. */
data class Mp3Portal(
    val id: String,
    val name: String,
    val region: String,
    val home: String,
    val kind: String // s | rj | path | dle
) {
    @Throws(UnsupportedEncodingException::class)
    fun searchUrl(query: String): String {
        val q = URLEncoder.encode(query, StandardCharsets.UTF_8.name())
        val b = home.trimEnd('/')
        // The rj kind ignores home and uses a fixed search API address; unknown kinds use the
        // "/search?q=" form.
        return when (kind) {
            "s" -> "$b/?s=$q"
            "rj" -> "https://www.radiojavan.com/api2/search?query=$q"
            "path" -> "$b/search/$q"
            "dle" -> "$b/index.php?do=search&subaction=search&story=$q"
            else -> "$b/search?q=$q"
        }
    }
}
