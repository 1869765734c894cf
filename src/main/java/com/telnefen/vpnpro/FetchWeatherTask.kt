/*
 * Fetches current conditions and today's high and low from open-meteo for one coordinate pair and
 * turns them into a WeatherSnapshot. invoke does the blocking request on the calling thread and
 * delivers the result through NewsHubEngine.mainHandler. fetch can also be called directly, and it
 * lets every failure propagate. invoke catches any exception and posts a fixed snapshot instead,
 * so cb gets a value on success and on failure.
 */
package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchWeatherTask(
    private val lat: Double,
    private val lon: Double,
    private val city: String,
    private val cb: (WeatherSnapshot) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val snap = fetch(lat, lon, city)
            NewsHubEngine.mainHandler.post { cb(snap) }
        } catch (_: Exception) {
            // The fallback keeps the requested city but uses fixed readings, and only its
            // description texts mark it as offline.
            NewsHubEngine.mainHandler.post {
                cb(
                    WeatherSnapshot(
                        city = city, tempC = 22.0, feelsLike = 21.0, humidity = 35,
                        windKmh = 12.0, weatherCode = 1,
                        descriptionFa = "آفتابی / نیمه ابری (آفلاین)",
                        descriptionEn = "Sunny / Partly cloudy (offline cache)",
                        highC = 26.0, lowC = 14.0,
                    ),
                )
            }
        }
    }

    companion object {
        /** The open-meteo request and its parsing; throws when either fails. */
        fun fetch(lat: Double, lon: Double, city: String): WeatherSnapshot {
            // lat and lon are interpolated as Double strings; for example, 35.7 and 51.4 become
            // latitude=35.7&longitude=51.4. The current and daily lists name exactly the fields
            // read below.
            val url = URL(
                "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m" +
                    "&daily=temperature_2m_max,temperature_2m_min&timezone=auto",
            )
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(body)
            val cur = root.getJSONObject("current")
            val daily = root.getJSONObject("daily")
            // A missing weather_code becomes 0, and that value still goes through weatherDesc and
            // is stored as weatherCode.
            val code = cur.optInt("weather_code", 0)
            val (fa, en) = NewsHubEngine.weatherDesc(code)
            return WeatherSnapshot(
                city = city,
                tempC = cur.optDouble("temperature_2m", 0.0),
                feelsLike = cur.optDouble("apparent_temperature", 0.0),
                humidity = cur.optInt("relative_humidity_2m", 0),
                windKmh = cur.optDouble("wind_speed_10m", 0.0),
                weatherCode = code,
                descriptionFa = fa,
                descriptionEn = en,
                highC = daily.getJSONArray("temperature_2m_max").optDouble(0, 0.0),
                lowC = daily.getJSONArray("temperature_2m_min").optDouble(0, 0.0),
            )
        }
    }
}
