package com.telnefen.vpnpro

/**
 * One world record, in Farsi and English; the icon defaults to the trophy.
 */
data class GuinnessRecord(
    val titleFa: String,
    val titleEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val icon: String = "🏆",
)
