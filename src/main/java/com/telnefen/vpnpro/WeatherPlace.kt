/*
 * Holds a place's names in two languages plus coordinates, and joins name, region and country into
 * a display label.
 */
package com.telnefen.vpnpro

data class WeatherPlace(
    val nameFa: String,
    val nameEn: String,
    val countryFa: String,
    val countryEn: String,
    val adminFa: String = "",
    val adminEn: String = "",
    val lat: Double,
    val lon: Double,
    val aliases: List<String> = emptyList()
) {
    fun label(isEn: Boolean): String {
        val name = if (isEn) nameEn else nameFa
        val country = if (isEn) countryEn else countryFa
        val admin = if (isEn) adminEn else adminFa
        // The region is left out when blank or equal to the name ignoring case: name Paris with
        // region paris gives "Paris · France".
        return if (admin.isBlank() || admin.equals(name, ignoreCase = true)) {
            "$name · $country"
        } else {
            "$name · $admin · $country"
        }
    }
}
