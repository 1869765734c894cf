package com.telnefen.vpnpro

/**
 * Persisted by CustomMediaSourceStore as JSON objects keyed by these property names.
 */
data class CustomMediaSource(
    val id: String,
    val name: String,
    val searchUrlPattern: String, // contains a %s placeholder for the search query
    val isEnabled: Boolean = true,
    val dateAdded: Long = System.currentTimeMillis()
)
