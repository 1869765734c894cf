package com.telnefen.vpnpro

/**
 * One short lesson of LearningHub: id, Farsi and English title and body, and reading minutes.
 */
data class LearnLesson(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val mins: Int,
)
