/*
 * Holds one parsed share link; a non-dialable one is saved from the server only if it also yields
 * an Xray JSON config.
 */
package com.telnefen.vpnpro

data class V2RaySaved(
    val raw: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val dialable: Boolean,
    val label: String,
)
