/*
 * Fetches current weather for the stored coordinates, labelled with the given city name, and posts
 * two summary lines or a failure line.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteWeather(
    private val ctx: Context,
    private val city: String,
    private val callback: TerminalEngine.TerminalOutputCallback
) : () -> Unit {
    override fun invoke() {
        // lat and lon come from AppCityStore, not from the city string.
        val w = NewsHubEngine.fetchWeatherNow(
            AppCityStore.lat(ctx),
            AppCityStore.lon(ctx),
            city
        )
        TerminalEngine.mainHandler.post {
            if (w == null) callback.onOutput("Weather fetch failed.")
            else {
                // %.0f rounds to a whole number, so 21.6 prints as 22. format uses the default
                // locale, so its digits can differ by device.
                callback.onOutput("${w.city}: ${"%.0f".format(w.tempC)}°C · ${w.descriptionFa}")
                // Wind is printed as a rounded number with no unit after it.
                callback.onOutput("Feels ${"%.0f".format(w.feelsLike)} · humidity ${w.humidity}% · wind ${"%.0f".format(w.windKmh)}")
            }
        }
    }
}
