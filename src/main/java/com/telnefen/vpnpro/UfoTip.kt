/*
 * Holds one tip as paired title and body texts, with an icon that defaults to an emoji.
 */
package com.telnefen.vpnpro

data class UfoTip(
    val titleFa: String,
    val titleEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val icon: String = "👽"
)
