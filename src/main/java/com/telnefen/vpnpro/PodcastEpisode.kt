package com.telnefen.vpnpro

/** One feed item; guid falls back to the enclosure URL when the feed gives none. */
data class PodcastEpisode(
    val guid: String,
    val title: String,
    val enclosureUrl: String,
    val pubDate: String,
)
