/*
 * Holds one video's id, title, uploader, thumbnail and length in seconds, which defaults to 0.
 */
package com.telnefen.vpnpro

data class ChannelVideo(
    val videoId: String,
    val title: String,
    val uploader: String,
    val thumbnail: String,
    val durationSec: Long = 0
)
