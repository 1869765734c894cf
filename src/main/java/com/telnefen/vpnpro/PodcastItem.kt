package com.telnefen.vpnpro

/** A podcast of PodcastEngine.POPULAR_PODCASTS; a blank streamUrl means the play URL comes from feedUrl. */
data class PodcastItem(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val host: String,
    val topicFa: String,
    val descriptionFa: String,
    val streamUrl: String,
    val feedUrl: String,
    val episodeHint: Int,
    val sourceLabel: String,
    val emoji: String,
)
