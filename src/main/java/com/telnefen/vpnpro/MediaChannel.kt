/*
 * Value holder for one media channel; the YouTube id, icon and news flag have defaults, and the
 * other fields are required.
 */
package com.telnefen.vpnpro

data class MediaChannel(
    val id: String,
    val nameFa: String,
    val nameEn: String,
    val category: String,
    val youtubeChannelId: String = "",
    val searchQuery: String,
    val icon: String = "📺",
    val isNews: Boolean = false
)
