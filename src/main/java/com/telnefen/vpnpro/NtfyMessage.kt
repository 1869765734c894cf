/*
 * Holds one ntfy notification: its id, title, message text and time.
 */
package com.telnefen.vpnpro

data class NtfyMessage(
    val id: String,
    val title: String,
    val message: String,
    val time: Long
)
