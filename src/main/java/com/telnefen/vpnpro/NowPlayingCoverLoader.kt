/*
 * Looks up a cover image URL for a song, downloads it and shows it in the player activity. If
 * CoverArtLookup.find throws, the hint itself is used as the URL. The download and decode block
 * the calling thread; only the view update is posted to the UI thread.
 */
package com.telnefen.vpnpro

import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

class NowPlayingCoverLoader(
    private val song: String,
    private val artist: String,
    private val hint: String,
    private val activity: UniversalPlayerActivity
) : () -> Unit {
    override fun invoke() {
        val cover = try {
            CoverArtLookup.find(song, artist, hint)
        } catch (_: Exception) {
            hint
        }
        // A blank result, including a blank hint after a failed lookup, leaves nothing to fetch.
        if (cover.isBlank()) return
        try {
            val conn = (URL(cover).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            if (bmp != null) {
                activity.runOnUiThread {
                    // The view is left alone if the activity is already finishing when the posted
                    // block runs.
                    if (!activity.isFinishing) {
                        // Resetting rotation and cancelling any running animation leave the new
                        // cover upright.
                        activity.ivNowPlayingCover.rotation = 0f
                        activity.ivNowPlayingCover.animate().cancel()
                        activity.ivNowPlayingCover.setImageBitmap(bmp)
                    }
                }
            }
        } catch (_: Exception) {
            // The cover is optional; a failed download leaves the current image.
        }
    }
}
