/*
 * Immutable record pairing an animal's id with Persian and English names and tips.
 */
package com.telnefen.vpnpro

data class AnimalFact(
    val id: String,
    val nameFa: String,
    val nameEn: String,
    val tipFa: String,
    val tipEn: String
)
