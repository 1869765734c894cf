/*
 * Holds the Persian and English fields of one app entry, plus a store URL and an icon string.
 */
package com.telnefen.vpnpro

data class AppPick(
    val categoryFa: String,
    val categoryEn: String,
    val nameFa: String,
    val nameEn: String,
    val whyFa: String,
    val whyEn: String,
    val playUrl: String,
    val icon: String
)
