/*
 * Immutable event record with an id, Fa/En titles and bodies, and whenFa text.
 */
package com.telnefen.vpnpro

data class AppEvent(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val whenFa: String,
    val bodyFa: String,
    val bodyEn: String
)
