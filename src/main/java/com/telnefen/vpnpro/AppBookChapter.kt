/*
 * Immutable record for one bilingual help chapter; icon has a default.
 */
package com.telnefen.vpnpro

data class AppBookChapter(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val icon: String = "📘"
)
