/*
 * Holds one download entry: fixed identity and display fields plus mutable progress fields (byte
 * counts, status, speed text, percent, path) that other code updates in place.
 */
package com.telnefen.vpnpro

data class DownloadTask(
    val id: String,
    val title: String,
    val artist: String,
    val fileName: String,
    var downloadUrl: String,
    val quality: String,
    val sourceLabel: String,
    var totalBytes: Long = 0L,
    var downloadedBytes: Long = 0L,
    var status: DownloadStatus = DownloadStatus.QUEUED,
    var speedText: String = "0 KB/s",
    var progressPercent: Int = 0,
    var isVipTurbo: Boolean = false,
    var filePath: String = "",
    var videoId: String = ""
)
