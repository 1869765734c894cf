/*
 * Plain record of a source's id, URL, kind and protocol strings.
 */
package com.telnefen.vpnpro

data class BankSource(
    val id: String,
    val url: String,
    val kind: String,
    val protocol: String
)
