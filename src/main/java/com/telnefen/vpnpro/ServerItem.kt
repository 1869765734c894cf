/*
 * Immutable server entry; as a data class it gets value equality, hashing and copy.
 */
package com.telnefen.vpnpro

data class ServerItem(
    val id: String,
    val name: String,
    val country: String,
    val flag: String,
    val mode: String,
    val isVip: Boolean,
    val ipPort: String,
    val protocol: String,
    val pingEstimated: Int,
    val description: String,
)
