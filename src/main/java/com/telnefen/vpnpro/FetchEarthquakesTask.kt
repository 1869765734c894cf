/*
 * Downloads a public earthquake GeoJSON feed on whatever thread runs invoke, turns at most the
 * first 12 features into QuakeItem values, and hands the list to cb through
 * NewsHubEngine.mainHandler. A network error, a timeout or malformed JSON anywhere in the loop
 * abandons the whole list, and two fixed sample items are posted instead.
 */
package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FetchEarthquakesTask(
    private val cb: (List<QuakeItem>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val url = URL("https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val features = JSONObject(body).getJSONArray("features")
            val list = mutableListOf<QuakeItem>()
            // minOf caps the loop, so a 40-feature feed yields 12 items and a 5-feature feed
            // yields 5; an empty features array posts an empty list, not the samples.
            for (i in 0 until minOf(features.length(), 12)) {
                val f = features.getJSONObject(i)
                // getJSONObject throws when properties or geometry is missing, and that sends the
                // whole call to the sample branch.
                val props = f.getJSONObject("properties")
                // GeoJSON coordinates are ordered longitude, latitude, then depth, so index 2 is
                // the depth.
                val coords = f.getJSONObject("geometry").getJSONArray("coordinates")
                list += QuakeItem(
                    place = props.optString("place", "Unknown"),
                    mag = props.optDouble("mag", 0.0),
                    depthKm = coords.optDouble(2, 0.0),
                    timeMs = props.optLong("time", 0L),
                    url = props.optString("url", ""),
                )
            }
            NewsHubEngine.mainHandler.post { cb(list) }
        } catch (_: Exception) {
            NewsHubEngine.mainHandler.post {
                cb(
                    listOf(
                        QuakeItem("Tehran Region (sample / offline)", 3.2, 10.0, System.currentTimeMillis() - 3600_000, ""),
                        QuakeItem("Zagros Belt (sample / offline)", 4.1, 18.0, System.currentTimeMillis() - 7200_000, ""),
                    ),
                )
            }
        }
    }
}
