/*
 * Immutable value for one ranked chart entry with its display text and source fields; cover, video
 * and preview fields are optional.
 */
package com.telnefen.vpnpro

data class ChartTrack(
    val id: String,
    val rank: Int,
    val title: String,
    val artist: String,
    val genre: String,
    val region: String,
    val platform: String,
    val period: String,
    val source: String,
    val searchQuery: String,
    val cover: String? = null,
    val videoId: String = "",
    val playVideo: Boolean = false,
    val previewUrl: String = "",
)
