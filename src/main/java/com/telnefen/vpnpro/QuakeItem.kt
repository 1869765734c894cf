package com.telnefen.vpnpro

/**
 * One earthquake from the public feed: place, magnitude, depth in km, event time in ms and link.
 */
data class QuakeItem(
    val place: String,
    val mag: Double,
    val depthKm: Double,
    val timeMs: Long,
    val url: String,
)
