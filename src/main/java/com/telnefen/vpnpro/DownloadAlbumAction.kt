/*
 * Queues downloads for up to the first 20 album tracks. Each track's stream is resolved in the
 * loop. The quota charge, MediaItem build, enqueue and start are then posted to
 * activity.mainHandler. The loop stops once ChartQuotaStore.canDownload is false for a non-VIP
 * user. A final posted block refreshes the quota and toasts the count.
 */
package com.telnefen.vpnpro

import android.widget.Toast

internal class DownloadAlbumAction(
    private val tracks: List<ChartTrack>,
    private val activity: ChartsHubActivity,
) : () -> Unit {
    override fun invoke() {
        var ok = 0
        for (t in tracks.take(20)) {
            // VIP users bypass the quota. This check runs before each resolve, while
            // consumeDownload runs later inside the posted block.
            if (!ChartQuotaStore.canDownload(activity) && !LicenseStore.isVip(activity)) break
            activity.resolveChartStream(t)?.let { r ->
                if (r.audioUrl.isNotBlank()) {
                    activity.mainHandler.post {
                        try {
                            ChartQuotaStore.consumeDownload(activity)
                            val item = MediaItem(
                                id = t.id,
                                title = t.title,
                                artist = t.artist,
                                source = "youtube",
                                platformTitle = "Album",
                                durationLabel = "--:--",
                                coverUrl = r.thumbnail,
                                downloadUrl128 = r.audioUrl,
                                downloadUrl320 = r.audioUrl,
                                videoUrl = r.videoUrl,
                            )
                            val task = DownloadManagerEngine.enqueue(activity, item, "128k MP3", r.audioUrl)
                            DownloadManagerEngine.startDownload(activity, task.id)
                        } catch (e: Exception) {
                        }
                    }
                    // ok counts tracks handed to the main thread, so a track whose enqueue throws
                    // is still counted.
                    ok++
                }
            }
        }
        // This is posted after every per-track block, so it runs after them on the same handler
        // and refreshQuota sees their charges.
        activity.mainHandler.post {
            activity.refreshQuota()
            Toast.makeText(
                activity,
                if (activity.isEn) "Album queued: $ok tracks" else "آلبوم در صف: $ok قطعه",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
