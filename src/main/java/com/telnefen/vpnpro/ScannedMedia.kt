package com.telnefen.vpnpro

/** A media file found on the device by MediaScanHub; path is absolute. */
data class ScannedMedia(
    val name: String,
    val path: String,
    val isVideo: Boolean,
)
