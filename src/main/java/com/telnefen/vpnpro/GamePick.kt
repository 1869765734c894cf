/*
 * Holds one game recommendation: paired Persian and English texts, store link, icon.
 */
package com.telnefen.vpnpro

data class GamePick(
    val tierFa: String,
    val tierEn: String,
    val nameFa: String,
    val nameEn: String,
    val whyFa: String,
    val whyEn: String,
    val playUrl: String,
    val icon: String,
)
