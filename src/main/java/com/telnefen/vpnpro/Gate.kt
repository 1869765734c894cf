/*
 * Holds one endpoint's address and protocol; other fields default, pingMs to -1.
 */
package com.telnefen.vpnpro

data class Gate(
    val ipPort: String,
    val protocol: String,
    val country: String = "",
    val source: String = "",
    val isVip: Boolean = false,
    val mode: String = "free",
    val pingMs: Int = -1,
)
