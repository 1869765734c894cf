/*
 * Holds one news entry with Fa and En title and summary pairs; url defaults to empty.
 */
package com.telnefen.vpnpro

data class NewsItem(
    val titleFa: String,
    val titleEn: String,
    val summaryFa: String,
    val summaryEn: String,
    val category: String,
    val importance: String,
    val icon: String,
    val timeLabel: String,
    val url: String = "",
)
