/*
 * Makes genre the active genre, then rebuilds the genre chips and reapplies the filter to the same
 * track list.
 */
package com.telnefen.vpnpro

internal class GenreChipAction(
    private val activity: ChartsHubActivity,
    private val genre: String,
    private val region: String,
    private val tracks: List<ChartTrack>,
) : () -> Unit {
    override fun invoke() {
        activity.activeGenre = genre
        activity.buildGenreChips(region, tracks)
        activity.applyFilter(tracks)
    }
}
