/*
 * Keeps the chosen city in private shared preferences and looks up candidate cities through the
 * Open-Meteo geocoding API. The getters return built-in defaults until setCity stores a choice,
 * and searchCities returns GeoCity values a caller can pass to setCity.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object AppCityStore {
    private const val PREF = "nerd_v_city_v1"

    private fun getPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun cityName(ctx: Context): String = getPrefs(ctx).getString("name", "Tehran") ?: "Tehran"

    /**
     * Coordinates are stored as Float, so a value read back has float precision, not the Double
     * that was passed in.
     */
    fun lat(ctx: Context): Double = getPrefs(ctx).getFloat("lat", 35.6892f).toDouble()

    fun lon(ctx: Context): Double = getPrefs(ctx).getFloat("lon", 51.389f).toDouble()

    fun setCity(ctx: Context, city: GeoCity) {
        getPrefs(ctx).edit()
            .putString("name", city.name)
            .putString("country", city.country)
            .putFloat("lat", city.lat.toFloat())
            .putFloat("lon", city.lon.toFloat())
            .apply()
    }

    fun searchCities(query: String): List<GeoCity> {
        val q = query.trim()
        // Queries shorter than two characters after trimming skip the network, so "a " returns an
        // empty list.
        if (q.length < 2) return emptyList()
        return try {
            val url =
                "https://geocoding-api.open-meteo.com/v1/search?name=" +
                    URLEncoder.encode(q, "UTF-8") +
                    "&count=8&language=fa"
            // Runs synchronously on the calling thread, with 8000 ms connect and read timeouts.
            val conn =
                URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "NERD_V/3.1.53")
            val body =
                conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val root = JSONObject(body)
            // A missing results array means no matches.
            val arr = root.optJSONArray("results") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                GeoCity(
                    name = o.optString("name"),
                    country = o.optString("country"),
                    lat = o.optDouble("latitude"),
                    lon = o.optDouble("longitude")
                )
            }
        } catch (_: Exception) {
            // Any network, HTTP or JSON failure becomes an empty list, which looks the same as no
            // matches.
            emptyList()
        }
    }
}
