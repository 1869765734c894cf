/*
 * Describes one numbered step with Persian and English title and body text.
 */
package com.telnefen.vpnpro

data class FeatureStep(
    val n: Int,
    val titleFa: String,
    val titleEn: String,
    val bodyFa: String,
    val bodyEn: String
)
