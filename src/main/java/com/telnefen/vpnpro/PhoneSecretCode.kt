/*
 * Immutable value holding an id, a code, paired titles and tips, and a category.
 */
package com.telnefen.vpnpro

data class PhoneSecretCode(
    val id: String,
    val code: String,
    val titleFa: String,
    val titleEn: String,
    val tipFa: String,
    val tipEn: String,
    val category: String,
)
