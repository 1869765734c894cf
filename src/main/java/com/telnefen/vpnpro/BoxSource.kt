/*
 * Plain value holder for a source: id, name, url, region, kind and type.
 */
package com.telnefen.vpnpro

data class BoxSource(
    val id: String,
    val name: String,
    val url: String,
    val region: String,
    val kind: String,
    val type: String
)
