package com.telnefen.vpnpro

/**
 * The parser never fills fallbackUrls, so stations from the client keep the empty default.
 */
data class RadioStation(
    val id: String,
    val nameFa: String,
    val nameEn: String,
    val streamUrl: String,
    val emoji: String = "📻",
    val fallbackUrls: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
)
