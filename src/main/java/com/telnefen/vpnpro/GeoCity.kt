/*
 * Holds a named city with country, coordinates and a display label.
 */
package com.telnefen.vpnpro

data class GeoCity(val name: String, val country: String, val lat: Double, val lon: Double) {
    /**
     * A blank country gives just the name, with no trailing comma.
     */
    val label: String get() = if (country.isBlank()) name else "$name, $country"
}
