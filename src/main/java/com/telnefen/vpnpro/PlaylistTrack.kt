package com.telnefen.vpnpro

/**
 * Represents a single media track in a playlist.
 */
data class PlaylistTrack(
    val title: String,
    val url: String,
    val type: String = "audio"
)
