package com.telnefen.vpnpro

/**
 * The parser never fills altUrls, so stations from the client keep the empty default.
 */
data class RadioStation(
    val id: String,
    val nameFa: String,
    val nameEn: String,
    val streamUrl: String,
    val icon: String = "📻",
    val altUrls: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
)
