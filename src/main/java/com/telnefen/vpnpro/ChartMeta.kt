/*
 * Immutable value describing one chart: its key, two labels, region, period and platform.
 */
package com.telnefen.vpnpro

data class ChartMeta(
    val chartKey: String,
    val labelFa: String,
    val labelEn: String,
    val region: String,
    val period: String,
    val platform: String
)
