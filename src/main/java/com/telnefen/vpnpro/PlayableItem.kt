/*
 * Immutable value describing one listed stream, with its display texts, media flags and favourite
 * state.
 */
package com.telnefen.vpnpro

data class PlayableItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val icon: String,
    val streamUrl: String,
    val isVideo: Boolean,
    val isVip: Boolean,
    val showFav: Boolean = false,
    val isFavorite: Boolean = false,
)
