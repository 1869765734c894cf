/*
 * Builds the track list for one chart key and hands it to the activity on mainHandler. Pulse uses
 * the live pool, falling back to a static feed. Persian and AI charts merge live and static
 * tracks, and other charts take live tracks unless none came back. The posted block stores
 * lastTracks, picks a region and rebuilds chips and filter; for Pulse it also turns the album
 * button into a load-more button.
 */
package com.telnefen.vpnpro

import android.view.View
import android.widget.TextView
import android.widget.Toast

internal class LoadChartAction(
    private val chartKey: String,
    private val activity: ChartsHubActivity,
) : () -> Unit {
    override fun invoke() {
        val tracks = if (chartKey == "pulse_today") {
            // Live Pulse pool, then static fallback.
            val cached = try {
                // Any exception from the live source becomes an empty list, which selects the
                // static feed.
                com.telnefen.vpnpro.LiveChartClient.pulseLivePool()
            } catch (e: Exception) { emptyList<ChartTrack>() }
            if (cached.isNotEmpty()) cached else MusicChartEngine.pulseFeed(0, 80)
        } else {
            val static = MusicChartEngine.getChart(chartKey)
            val live = try {
                com.telnefen.vpnpro.LiveChartClient.fetch(
                    chartKey,
                    activity.activeGenre,
                )
            } catch (e: Exception) { emptyList<ChartTrack>() }
            // Persian & AI charts: merge live + static (live first, deduplicated).
            // Other charts: live when it returned anything, otherwise static.
            val isPersianOrAi = chartKey.startsWith("persian") || chartKey == "top_ai_week"
            if (isPersianOrAi) {
                // live first, then static. Dedupe by title+artist.
                val seen = LinkedHashMap<String, ChartTrack>()
                (live + static).forEach { t ->
                    val k = "${t.title.trim().lowercase()}|${t.artist.trim().lowercase()}"
                    // Keys shorter than three characters are dropped: a blank title and artist
                    // give "|", and title "X" with a blank artist gives "x|". putIfAbsent keeps
                    // the first entry in LinkedHashMap order, so a live track wins over its static
                    // duplicate.
                    if (k.length > 2) seen.putIfAbsent(k, t)
                }
                seen.values.toList()
            } else {
                when {
                    live.isNotEmpty() -> live           // live (preferred)
                    else -> static                      // live empty → static list
                }
            }
        }
        activity.mainHandler.post {
            activity.lastTracks = tracks
            // The region comes from the first track, else from this chart's metadata entry, else
            // "persian".
            val region = tracks.firstOrNull()?.region ?: MusicChartEngine.chartsMeta(false)
                .find { it.chartKey == chartKey }?.region ?: "persian"
            if (tracks.isEmpty()) {
                // Tell the user the list is empty.
                Toast.makeText(
                    activity,
                    if (activity.isEn) "Empty chart — try another chip / VPN"
                    else "چارت خالی — چیپ دیگر یا VPN",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            activity.buildGenreChips(region, tracks)
            activity.applyFilter(tracks)
            if (chartKey == "pulse_today") {
                // Only Pulse reassigns this button; other charts leave it as it was.
                activity.btnDlAlbum.visibility = View.VISIBLE
                activity.btnDlAlbum.text = if (activity.isEn) "Explore more +20" else "بیشتر ببین +۲۰"
                activity.btnDlAlbum.setOnClickListener { activity.onLoadMoreCharts() }
                activity.findViewById<TextView>(R.id.tvChartsTitle).text =
                    if (activity.isEn) "Pulse · Today" else "Pulse · امروز"
            }
        }
    }
}
