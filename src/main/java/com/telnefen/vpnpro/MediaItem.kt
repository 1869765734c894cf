/*
 * Immutable record for one playable item, holding display text, a cover address, addresses keyed
 * 128 and 320, optional video, subtitle and query, and VIP gating flags.
 */
package com.telnefen.vpnpro

data class MediaItem(
    val id: String, 
    val title: String, 
    val artist: String, 
    val source: String, 
    val platformTitle: String, 
    val durationLabel: String, 
    val coverUrl: String, 
    val downloadUrl128: String, 
    val downloadUrl320: String, 
    val videoUrl: String? = null, 
    val subtitle: String? = null,
    val isVipFor320: Boolean = true, // Flag for VIP content
    val isVipForVideo: Boolean = true, // Flag for VIP content
    val playQuery: String? = null,
    val youtubeVideoId: String = ""
)
