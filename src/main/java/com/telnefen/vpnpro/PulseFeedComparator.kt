package com.telnefen.vpnpro

import kotlin.comparisons.compareValues

/** Orders indexed chart tracks by a key that changes with the day. */
internal class PulseFeedComparator(private val day: Int) : Comparator<Pair<Int, ChartTrack>> {
    override fun compare(a: Pair<Int, ChartTrack>, b: Pair<Int, ChartTrack>): Int {
        val ka = (a.second.id.hashCode() xor day) * 31 + a.first
        val kb = (b.second.id.hashCode() xor day) * 31 + b.first
        return compareValues(ka, kb)
    }
}
