package com.telnefen.vpnpro

/**
 * Daily task definition — each task has a progress key and the count it needs to be completed.
 */
data class DailyTaskDef(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val xp: Int,
    val progressKey: String,
    val need: Int = 1,
)
