package com.telnefen.vpnpro

/**
 * Channel entry; slug, altUrls and referer may be omitted and take their defaults.
 */
data class TvChannel(
    val id: String,
    val number: Int,
    val nameFa: String,
    val nameEn: String,
    val category: String,
    val quality: String,
    val streamUrl: String,
    val isVip: Boolean,
    val emoji: String,
    /** Channel slug; defaults to [id]. */
    val slug: String = id,
    /** Alternative stream URLs; empty by default. */
    val altUrls: List<String> = emptyList(),
    /** HTTP referer value; empty by default. */
    val referer: String = ""
)
