/*
 * Plain value holder: an icon plus Fa and En titles and descriptions.
 */
package com.telnefen.vpnpro

data class VipPerk(
    val titleFa: String,
    val titleEn: String,
    val descFa: String,
    val descEn: String,
    val icon: String,
)
