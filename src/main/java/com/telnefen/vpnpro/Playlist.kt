package com.telnefen.vpnpro

/** A stored playlist of PlaylistStore. */
data class Playlist(
    val id: String,
    val name: String,
    val tracks: List<PlaylistTrack>,
)
