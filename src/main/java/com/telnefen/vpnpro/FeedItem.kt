/*
 * Holds one feed entry as plain text; published defaults to an empty string when no value is
 * given.
 */
package com.telnefen.vpnpro

data class FeedItem(
    val title: String,
    val link: String,
    val source: String,
    val published: String = ""
)
