package com.telnefen.vpnpro

/**
 * Fully resolved stream.
 */
data class ResolvedStream(
    val audioUrl: String,
    val videoUrl: String?,
    val title: String,
    val uploader: String,
    val thumbnail: String,
    val isPreview: Boolean = false,
    /** HLS stream URL, if any. */
    val hlsUrl: String? = null,
    /** DASH stream URL, if any. */
    val dashUrl: String? = null,
)
