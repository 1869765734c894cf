/*
 * Resolves one chart track's stream, then works on activity.mainHandler. There it either reports
 * failure, or charges one ChartQuotaStore download, refreshes the quota display, builds a
 * MediaItem, and enqueues and starts a 128k MP3 task in DownloadManagerEngine.
 */
package com.telnefen.vpnpro

import android.widget.Toast

internal class DownloadTrackAction(
    private val activity: ChartsHubActivity,
    private val track: ChartTrack,
) : () -> Unit {
    override fun invoke() {
        val r = activity.resolveChartStream(track)
        activity.mainHandler.post {
            // A missing result, a blank audio URL or a stream flagged by
            // PlayResolveEngine.isPreview all end here without charging quota.
            if (r == null || r.audioUrl.isBlank() || PlayResolveEngine.isPreview(r)) {
                Toast.makeText(
                    activity,
                    if (activity.isEn) "Could not resolve download — retry with VPN" else "لینک دانلود کامل پیدا نشد",
                    Toast.LENGTH_LONG,
                ).show()
                return@post
            }
            // Quota is charged before the enqueue, so a later exception does not give it back.
            ChartQuotaStore.consumeDownload(activity)
            activity.refreshQuota()
            try {
                val item = MediaItem(
                    id = track.id,
                    title = track.title,
                    artist = track.artist,
                    source = "youtube",
                    platformTitle = "Charts · ${track.platform}",
                    durationLabel = "--:--",
                    coverUrl = r.thumbnail,
                    downloadUrl128 = r.audioUrl,
                    downloadUrl320 = r.audioUrl,
                    videoUrl = r.videoUrl,
                )
                val task = DownloadManagerEngine.enqueue(activity, item, "128k MP3", r.audioUrl)
                DownloadManagerEngine.startDownload(activity, task.id)
                Toast.makeText(
                    activity,
                    if (activity.isEn) "Queued: ${track.title}" else "به صف اضافه شد: ${track.title}",
                    Toast.LENGTH_SHORT,
                ).show()
            } catch (e: Exception) {
                // On failure the toast shows the first 80 characters of the audio URL rather than
                // a message.
                Toast.makeText(activity, r.audioUrl.take(80), Toast.LENGTH_LONG).show()
            }
        }
    }
}
