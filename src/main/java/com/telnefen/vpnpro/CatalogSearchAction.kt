/*
 * Fetches up to 200 tracks, either an album's tracks or an artist's songs depending on the album
 * flag, then posts the results to the activity's main handler. There they replace the activity's
 * last track list, set the download button, and feed the genre chips and the filter. Any search
 * exception becomes an empty list, which also triggers the "nothing found" toast.
 */
package com.telnefen.vpnpro

import android.view.View
import android.widget.Toast

/**
 * Searches the catalog for an album's tracks or an artist's songs and shows the results.
 */
internal class CatalogSearchAction(
    private val album: Boolean,
    private val q: String,
    private val activity: ChartsHubActivity,
) : Runnable {
    override fun run() {
            val list = try {
                if (album) LiveChartClient.searchAlbumTracks(q, 200) else LiveChartClient.searchArtistSongs(q, 200)
            } catch (_: Exception) { emptyList() }
            activity.mainHandler.post {
                activity.lastTracks = list
                // The pulse_today chart is checked first and also relabels the button, so it shows
                // even for an empty list; an album search needs at least two tracks, so a
                // one-track album hides it.
                activity.btnDlAlbum.visibility = when {
                    activity.activeChartKey == "pulse_today" -> {
                        activity.btnDlAlbum.visibility = View.VISIBLE
                        activity.btnDlAlbum.text = if (activity.isEn) "Explore more +20" else "بیشتر ببین +۲۰"
                        View.VISIBLE
                    }
                    album && list.size >= 2 -> View.VISIBLE
                    else -> View.GONE
                }
                if (list.isEmpty()) {
                    Toast.makeText(activity, if (activity.isEn) "Nothing found" else "چیزی پیدا نشد", Toast.LENGTH_SHORT).show()
                }
                activity.buildGenreChips("persian", list)
                activity.applyFilter(list)
            }
    }
}
