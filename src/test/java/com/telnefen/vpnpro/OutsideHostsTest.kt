/*
 * Calls the discover feed engine and the city search directly. It compares what they return with
 * the stored science items and with a single geocoder match.
 */
package com.telnefen.vpnpro

import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutsideHostsTest {
    @Before
    fun standIns() = StubServer.ensure()

    @Test
    fun discoverCategoryGetsTheFeedItemsOfItsDefaultSources() {
        // Requests at most three science items.
        val items = DiscoverFeedEngine.fetchCategoryBlocking(RuntimeEnvironment.getApplication(), "science", 3)

        // Of the science sources only Google's is on by default; the stand-in serves the science store.
        val stored = JSONArray(File("stubs/server/data/news/science.json").readText())
        // The three newest stored titles, ordered by minutes_ago, are the expected items, and they
        // must all name a single source.
        val newest = (0 until stored.length()).map { stored.getJSONObject(it) }
            .sortedBy { it.getInt("minutes_ago") }.map { it.getString("title") }
        assertEquals(newest.take(3), items.map { it.title })
        assertEquals(listOf("گوگل · علم"), items.map { it.source }.distinct())
    }

    @Test
    fun citySearchGetsTheGeocoderMatches() {
        val hits = AppCityStore.searchCities("شیر")

        assertEquals(listOf("شیراز, ایران"), hits.map { it.label })
        // The latitude is compared within a tolerance of 0.01.
        assertEquals(29.61, hits[0].lat, 0.01)
    }
}
