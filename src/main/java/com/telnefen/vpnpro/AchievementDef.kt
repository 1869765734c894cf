/*
 * An immutable record of one achievement, holding Persian and English text, an XP reward, a
 * category, a super flag and a defaulted rarity.
 */
package com.telnefen.vpnpro

data class AchievementDef(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val descFa: String,
    val descEn: String,
    val icon: String,
    val xp: Int,
    val category: String,
    val isSuper: Boolean = false,
    val rarity: String = "common"
)
