/*
 * Holds one fact with Persian and English category and body, plus a default icon string.
 */
package com.telnefen.vpnpro

data class DykFact(
    val categoryFa: String,
    val categoryEn: String,
    val bodyFa: String,
    val bodyEn: String,
    val icon: String = "\uD83D\uDCA1"
)
