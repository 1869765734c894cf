/*
 * Immutable description of one rank tier: the level where it starts, two titles, an icon and a
 * color stored as a Long.
 */
package com.telnefen.vpnpro

data class RankTier(
    val minLevel: Int,
    val titleFa: String,
    val titleEn: String,
    val icon: String,
    val colorHex: Long
)
