/*
 * Holds one market rate value with two sets of labels and units, plus an icon.
 */
package com.telnefen.vpnpro

data class MarketRate(
    val code: String,
    val labelFa: String,
    val labelEn: String,
    val value: Double,
    val unitFa: String,
    val unitEn: String,
    val icon: String,
)
