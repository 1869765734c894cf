/*
 * Carries one place's current conditions, daily high and low, and a description in two languages.
 */
package com.telnefen.vpnpro

data class WeatherSnapshot(
    val city: String,
    val tempC: Double,
    val feelsLike: Double,
    val humidity: Int,
    val windKmh: Double,
    val weatherCode: Int,
    val descriptionFa: String,
    val descriptionEn: String,
    val highC: Double,
    val lowC: Double
)
