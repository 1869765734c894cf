/*
 * Serves a fixed, in-memory catalog of chart rows looked up by chart key, plus menu metadata, a
 * combined daily feed with paging, and genre filters built on top of it. Every row is made by
 * createTrack while the object initializes. getChart is the one lookup that turns a key into a
 * list: either a stored list, or a derived one such as the month variants or the pulse feed.
 * pulseFeed and pulseTotal both walk the charts named in PULSE_KEYS through getChart, so they see
 * the same pool of rows. No stored list is changed after initialization; the only input besides
 * the arguments is the current day of the year, which pulseFeed reads.
 */
package com.telnefen.vpnpro

import java.util.Calendar

/**
 * A Kotlin object, so the lists below are built once, on first access to the object, and shared by
 * every caller. The public functions only read these lists or return new lists made from them.
 */
object MusicChartEngine {

    private val PLATFORM_KEYS = setOf(
        "shazam", "spotify", "apple", "deezer", "billboard",
        "youtube", "tiktok", "amazon", "global", "trend"
    )

    // ═══════════════════════ Persian — Today (Top 10) ═══════════════════════
    private val PERSIAN_TODAY = listOf(
        createTrack("pt1", 1, "Delam Tang Shode", "Mohsen Yeganeh", "pop", "persian", "best", "today", "persian_today"),
        createTrack("pt2", 2, "Ashegh Shodam", "Reza Bahram", "pop", "persian", "best", "today", "persian_today"),
        createTrack("pt3", 3, "Yeki Ye Dune", "Shadmehr Aghili", "pop", "persian", "best", "today", "persian_today"),
        createTrack("pt4", 4, "Bia Ba Man", "Homayoun Shajarian", "traditional", "persian", "best", "today", "persian_today"),
        createTrack("pt5", 5, "Tehran City", "Yas", "rap", "persian", "best", "today", "persian_today"),
        createTrack("pt6", 6, "Gole Yakh Remix", "DJ Aligator", "remix", "persian", "best", "today", "persian_today"),
        createTrack("pt7", 7, "Persian Night Mix", "DJ Pouriya", "dj", "persian", "best", "today", "persian_today"),
        createTrack("pt8", 8, "Nafas", "Sirvan Khosravi", "pop", "persian", "best", "today", "persian_today"),
        createTrack("pt9", 9, "Cheshmat", "Behnam Bani", "pop", "persian", "best", "today", "persian_today"),
        createTrack("pt10", 10, "Baroon Remix 2024", "DJ Siavash", "remix", "persian", "best", "today", "persian_today")
    )

    // ═══════════════════════ Persian — Week (20) ═══════════════════════
    private val PERSIAN_WEEK = listOf(
        createTrack("pw1", 1, "Khaterate To", "Mohsen Chavoshi", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw2", 2, "Mahe Man", "Ali Yasini", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw3", 3, "Divoone", "Masih & Arash AP", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw4", 4, "Ey Eshgh", "Alireza Ghorbani", "traditional", "persian", "best", "week", "persian_week"),
        createTrack("pw5", 5, "Street of Tehran", "Hichkas", "rap", "persian", "best", "week", "persian_week"),
        createTrack("pw6", 6, "Setareh Remix", "DJ Memari", "remix", "persian", "best", "week", "persian_week"),
        createTrack("pw7", 7, "Club Tehran Live", "DJ Arash", "dj", "persian", "best", "week", "persian_week"),
        createTrack("pw8", 8, "Dokhtar Shirazi", "Googoosh", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw9", 9, "Vay Delam", "Ebi", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw10", 10, "Raghs Remix", "Black Cats", "remix", "persian", "best", "week", "persian_week"),
        createTrack("pw11", 11, "Zibaye Man", "Dariush", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw12", 12, "Iran Iran", "Andy", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw13", 13, "Rap Farsi Flow", "Zedbazi", "rap", "persian", "best", "week", "persian_week"),
        createTrack("pw14", 14, "Santur Night", "Kayhan Kalhor", "traditional", "persian", "best", "week", "persian_week"),
        createTrack("pw15", 15, "Shahr-e Shadi Mix", "DJ Omid", "dj", "persian", "best", "week", "persian_week"),
        createTrack("pw16", 16, "Asheghi", "Arash", "pop", "persian", "best", "week", "persian_week"),
        createTrack("pw17", 17, "Donya Remix", "DJ Kamran", "remix", "persian", "best", "week", "persian_week"),
        createTrack("pw18", 18, "Gole Maryam", "Hayedeh", "traditional", "persian", "best", "week", "persian_week"),
        createTrack("pw19", 19, "Hip Hop Iran", "Bahram", "rap", "persian", "best", "week", "persian_week"),
        createTrack("pw20", 20, "Weekend DJ Set", "DJ Nima", "dj", "persian", "best", "week", "persian_week")
    )

    // ═══════════════════════ Persian — Month by platform (20 each, top = most) ═══════════════════════
    private val PERSIAN_MONTH_BASE = listOf(
        createTrack("pm1", 1, "Joonam", "Macan Band", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm2", 2, "To Ke Nisti", "Mehraad Jam", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm3", 3, "Halam Bad Nist", "Satin", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm4", 4, "Morgh-e Sahar", "Mohammad Reza Shajarian", "traditional", "persian", "search", "month", "persian_month_search"),
        createTrack("pm5", 5, "Manoto", "Sasy", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm6", 6, "Farsi Trap", "Catchybeatz", "rap", "persian", "search", "month", "persian_month_search"),
        createTrack("pm7", 7, "Persian Summer Remix", "DJ Alireza", "remix", "persian", "search", "month", "persian_month_search"),
        createTrack("pm8", 8, "Ibiza Persian Night", "DJ Hooman", "dj", "persian", "search", "month", "persian_month_search"),
        createTrack("pm9", 9, "Chetori", "Aron Afshar", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm10", 10, "Khodahafez", "Xaniar", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm11", 11, "Rap Battle Tehran", "Saman", "rap", "persian", "search", "month", "persian_month_search"),
        createTrack("pm12", 12, "Avaz-e Esfahan", "Parviz Meshkatian", "traditional", "persian", "search", "month", "persian_month_search"),
        createTrack("pm13", 13, "Love Song Remix", "DJ Reza", "remix", "persian", "search", "month", "persian_month_search"),
        createTrack("pm14", 14, "Club Mix Vol.7", "DJ Pedram", "dj", "persian", "search", "month", "persian_month_search"),
        createTrack("pm15", 15, "Yaram", "Moein", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm16", 16, "Shabe Eshgh", "Leila Forouhar", "pop", "persian", "search", "month", "persian_month_search"),
        createTrack("pm17", 17, "Street Anthem", "Pishro", "rap", "persian", "search", "month", "persian_month_search"),
        createTrack("pm18", 18, "Tasnif-e Del", "Shahram Nazeri", "traditional", "persian", "search", "month", "persian_month_search"),
        createTrack("pm19", 19, "Electro Persian", "DJ Farhad", "remix", "persian", "search", "month", "persian_month_search"),
        createTrack("pm20", 20, "Afterhours Mix", "DJ Aria", "dj", "persian", "search", "month", "persian_month_search")
    )

    /**
     * Builds a month chart from the shared base list by copying each row and overriding id,
     * source, platform and period; every other field, rank included, comes from the base row. The
     * new id is the chart key plus the 1-based position, so the third row of the listen variant
     * gets id "persian_month_listen_3". getChart calls this on every lookup, so each call yields a
     * fresh list. The search, listen and download charts therefore always hold the same tracks in
     * the same order, differing only in these four fields.
     */
    private fun monthVariant(base: List<ChartTrack>, chartKey: String, platform: String) =
        base.mapIndexed { i, row ->
            row.copy(
                id = "${chartKey}_${i + 1}",
                source = chartKey,
                platform = platform,
                period = "month"
            )
        }

    // ═══════════════════════ English — Today (Top 20) ═══════════════════════
    private val ENGLISH_TODAY = listOf(
        createTrack("et1", 1, "Choosin' Texas", "Ella Langley", "country", "foreign", "best", "today", "english_today"),
        createTrack("et2", 2, "Boston", "Stella Lefty", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et3", 3, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et4", 4, "Been By Now", "Morgan Wallen", "country", "foreign", "best", "today", "english_today"),
        createTrack("et5", 5, "hate that i made you love me", "Ariana Grande", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et6", 6, "Dracula", "Tame Impala & JENNIE", "kpop", "foreign", "best", "today", "english_today"),
        createTrack("et7", 7, "So Easy (To Fall In Love)", "Olivia Dean", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et8", 8, "I Can't Love You Anymore", "Ella Langley & Morgan Wallen", "country", "foreign", "best", "today", "english_today"),
        createTrack("et9", 9, "Man I Need", "Olivia Dean", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et10", 10, "Be Her", "Ella Langley", "country", "foreign", "best", "today", "english_today"),
        createTrack("et11", 11, "Risk It All", "Bruno Mars", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et12", 12, "drop dead", "Olivia Rodrigo", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et13", 13, "Janice STFU", "Drake", "hiphop", "foreign", "best", "today", "english_today"),
        createTrack("et14", 14, "Dead Fresh", "Lil Baby", "hiphop", "foreign", "best", "today", "english_today"),
        createTrack("et15", 15, "BbY WOW", "KAROL G", "latin", "foreign", "best", "today", "english_today"),
        createTrack("et16", 16, "Animal", "KATSEYE", "kpop", "foreign", "best", "today", "english_today"),
        createTrack("et17", 17, "APT.", "ROSÉ & Bruno Mars", "kpop", "foreign", "best", "today", "english_today"),
        createTrack("et18", 18, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "foreign", "best", "today", "english_today"),
        createTrack("et19", 19, "Espresso Remix", "Sabrina Carpenter", "remix", "foreign", "best", "today", "english_today"),
        createTrack("et20", 20, "Ultra Closing Mix", "Amelie Lens", "dj", "foreign", "best", "today", "english_today")
    )

    // ═══════════════════════ English — Week (20) ═══════════════════════
    private val ENGLISH_WEEK = listOf(
        createTrack("ew1", 1, "I Just Might", "Bruno Mars", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew2", 2, "stupid song", "Olivia Rodrigo", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew3", 3, "Midnight Sun", "Zara Larsson", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew4", 4, "Earrings", "Malcolm Todd", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew5", 5, "Loser", "Tame Impala", "rock", "foreign", "best", "week", "english_week"),
        createTrack("ew6", 6, "Babydoll", "Dominic Fike", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew7", 7, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "best", "week", "english_week"),
        createTrack("ew8", 8, "Houdini", "Eminem", "hiphop", "foreign", "best", "week", "english_week"),
        createTrack("ew9", 9, "Birds of a Feather", "Billie Eilish", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew10", 10, "Good Luck, Babe!", "Chappell Roan", "pop", "foreign", "best", "week", "english_week"),
        createTrack("ew11", 11, "Dai Dai", "Shakira & Burna Boy", "latin", "foreign", "best", "week", "english_week"),
        createTrack("ew12", 12, "Seven", "Jung Kook", "kpop", "foreign", "best", "week", "english_week"),
        createTrack("ew13", 13, "Pink Venom", "BLACKPINK", "kpop", "foreign", "best", "week", "english_week"),
        createTrack("ew14", 14, "I'm Good (Blue) Extended", "David Guetta", "edm", "foreign", "best", "week", "english_week"),
        createTrack("ew15", 15, "Feel So Close Remix", "Calvin Harris", "remix", "foreign", "best", "week", "english_week"),
        createTrack("ew16", 16, "Tomorrowland Intro", "Dimitri Vegas", "dj", "foreign", "best", "week", "english_week"),
        createTrack("ew17", 17, "Stairway to Heaven", "Led Zeppelin", "rock", "foreign", "best", "week", "english_week"),
        createTrack("ew18", 18, "Be By You", "Luke Combs", "country", "foreign", "best", "week", "english_week"),
        createTrack("ew19", 19, "Million Dollar Baby", "Tommy Richman", "hiphop", "foreign", "best", "week", "english_week"),
        createTrack("ew20", 20, "Gimme Love EDM Edit", "Joji", "edm", "foreign", "best", "week", "english_week")
    )

    // ═══════════════════════ English — Month ═══════════════════════
    private val ENGLISH_MONTH_BASE = listOf(
        createTrack("em1", 1, "Fortnight", "Taylor Swift", "pop", "foreign", "search", "month", "english_month_search"),
        createTrack("em2", 2, "Please Please Please", "Sabrina Carpenter", "pop", "foreign", "search", "month", "english_month_search"),
        createTrack("em3", 3, "A Bar Song (Tipsy)", "Shaboozey", "country", "foreign", "search", "month", "english_month_search"),
        createTrack("em4", 4, "I Had Some Help", "Post Malone", "country", "foreign", "search", "month", "english_month_search"),
        createTrack("em5", 5, "Beautiful Things", "Benson Boone", "pop", "foreign", "search", "month", "english_month_search"),
        createTrack("em6", 6, "Espresso", "Sabrina Carpenter", "pop", "foreign", "search", "month", "english_month_search"),
        createTrack("em7", 7, "Texas Hold 'Em", "Beyoncé", "country", "foreign", "search", "month", "english_month_search"),
        createTrack("em8", 8, "Lose Control", "Teddy Swims", "pop", "foreign", "search", "month", "english_month_search"),
        createTrack("em9", 9, "Carnival", "Kanye West & Ty Dolla Sign", "hiphop", "foreign", "search", "month", "english_month_search"),
        createTrack("em10", 10, "Like That", "Future & Metro Boomin", "hiphop", "foreign", "search", "month", "english_month_search"),
        createTrack("em11", 11, "Monaco", "Bad Bunny", "latin", "foreign", "search", "month", "english_month_search"),
        createTrack("em12", 12, "Qlona", "KAROL G & Peso Pluma", "latin", "foreign", "search", "month", "english_month_search"),
        createTrack("em13", 13, "How You Like That", "BLACKPINK", "kpop", "foreign", "search", "month", "english_month_search"),
        createTrack("em14", 14, "Magnetic", "ILLIT", "kpop", "foreign", "search", "month", "english_month_search"),
        createTrack("em15", 15, "Levels Extended", "Avicii", "edm", "foreign", "search", "month", "english_month_search"),
        createTrack("em16", 16, "Titanium Remix", "David Guetta", "remix", "foreign", "search", "month", "english_month_search"),
        createTrack("em17", 17, "Opus Live Set", "Eric Prydz", "dj", "foreign", "search", "month", "english_month_search"),
        createTrack("em18", 18, "Bohemian Rhapsody", "Queen", "rock", "foreign", "search", "month", "english_month_search"),
        createTrack("em19", 19, "Sweet Child O' Mine", "Guns N' Roses", "rock", "foreign", "search", "month", "english_month_search"),
        createTrack("em20", 20, "Scary Monsters Remix", "Skrillex", "remix", "foreign", "search", "month", "english_month_search")
    )

    // ═══════════════════════ Platform charts (week) ═══════════════════════
    private val FOREIGN_SHAZAM = listOf(
        createTrack("sz1", 1, "Choosin' Texas", "Ella Langley", "country", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz2", 2, "Boston", "Stella Lefty", "pop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz3", 3, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz4", 4, "Janice STFU", "Drake", "hiphop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz5", 5, "Dracula", "Tame Impala & JENNIE", "kpop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz6", 6, "BbY WOW", "KAROL G", "latin", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz7", 7, "I'm Good (Blue)", "David Guetta & Bebe Rexha", "edm", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz8", 8, "Espresso Remix", "Sabrina Carpenter", "remix", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz9", 9, "Ultra Miami Mix", "DJ Snake", "dj", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz10", 10, "Loser", "Tame Impala", "rock", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz11", 11, "Been By Now", "Morgan Wallen", "country", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz12", 12, "Dead Fresh", "Lil Baby", "hiphop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz13", 13, "Animal", "KATSEYE", "kpop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz14", 14, "Dai Dai", "Shakira & Burna Boy", "latin", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz15", 15, "Feel So Close Remix", "Calvin Harris", "remix", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz16", 16, "Creamfields Mainstage", "Tiesto", "dj", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz17", 17, "Seven Nation Army", "The White Stripes", "rock", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz18", 18, "Gimme Love EDM Edit", "Joji", "edm", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz19", 19, "Man I Need", "Olivia Dean", "pop", "foreign", "shazam", "week", "top_shazam"),
        createTrack("sz20", 20, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "shazam", "week", "top_shazam")
    )

    /**
     * Returned as-is by getChart for "top_spotify", the fifth key in PULSE_KEYS. In the pulse feed
     * its rows survive deduplication only when no earlier chart has the same title and artist. For
     * example, its "Not Like Us" row loses to the matching row in FOREIGN_SHAZAM, which is
     * gathered first.
     */
    private val FOREIGN_SPOTIFY = listOf(
        createTrack("sp1", 1, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp2", 2, "APT.", "ROSÉ & Bruno Mars", "kpop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp3", 3, "Birds of a Feather", "Billie Eilish", "pop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp4", 4, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp5", 5, "Houdini", "Eminem", "hiphop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp6", 6, "One More Time", "Daft Punk", "edm", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp7", 7, "Wake Me Up Remix", "Avicii", "remix", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp8", 8, "Tomorrowland Intro Mix", "Dimitri Vegas", "dj", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp9", 9, "Bohemian Rhapsody", "Queen", "rock", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp10", 10, "Monaco", "Bad Bunny", "latin", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp11", 11, "A Bar Song (Tipsy)", "Shaboozey", "country", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp12", 12, "Good Luck, Babe!", "Chappell Roan", "pop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp13", 13, "Seven", "Jung Kook", "kpop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp14", 14, "Like That", "Future & Metro Boomin", "hiphop", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp15", 15, "Scary Monsters Remix", "Skrillex", "remix", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp16", 16, "Opus Live Set", "Eric Prydz", "dj", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp17", 17, "Sweet Child O' Mine", "Guns N' Roses", "rock", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp18", 18, "Qlona", "KAROL G & Peso Pluma", "latin", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp19", 19, "Levels Extended", "Avicii", "edm", "foreign", "spotify", "week", "top_spotify"),
        createTrack("sp20", 20, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "spotify", "week", "top_spotify")
    )

    /**
     * Returned by getChart for "top_deezer", the last key in PULSE_KEYS. In the pulse feed, any of
     * its tracks that also sits in an earlier chart is dropped in favour of that earlier copy; its
     * "Espresso" row, for instance, gives way to the one in FOREIGN_TIKTOK, gathered seventh. Rows
     * found nowhere earlier, such as "Sicko Mode", keep their own id and source.
     */
    private val FOREIGN_DEEZER = listOf(
        createTrack("dz1", 1, "Espresso", "Sabrina Carpenter", "pop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz2", 2, "Please Please Please", "Sabrina Carpenter", "pop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz3", 3, "Sicko Mode", "Travis Scott", "hiphop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz4", 4, "Carnival", "Kanye West & Ty Dolla Sign", "hiphop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz5", 5, "Closer", "The Chainsmokers", "edm", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz6", 6, "Lean On Remix", "Major Lazer", "remix", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz7", 7, "Ultra Miami Mix", "DJ Snake", "dj", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz8", 8, "Smells Like Teen Spirit", "Nirvana", "rock", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz9", 9, "Bailando", "Enrique Iglesias", "latin", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz10", 10, "Dynamite", "BTS", "kpop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz11", 11, "Lose Control", "Teddy Swims", "pop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz12", 12, "Texas Hold 'Em", "Beyoncé", "country", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz13", 13, "Clarity Remix", "Zedd", "remix", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz14", 14, "Spectrum Live", "Zedd", "dj", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz15", 15, "Hotel California", "Eagles", "rock", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz16", 16, "Mia", "Bad Bunny", "latin", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz17", 17, "Butter", "BTS", "kpop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz18", 18, "Faded Festival Edit", "Alan Walker", "edm", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz19", 19, "HUMBLE.", "Kendrick Lamar", "hiphop", "foreign", "deezer", "week", "top_deezer"),
        createTrack("dz20", 20, "Beautiful Things", "Benson Boone", "pop", "foreign", "deezer", "week", "top_deezer")
    )

    /**
     * Served for "top_apple", the sixth key in PULSE_KEYS. Its genres cover every group
     * filterByGenre knows: the "edm" rows pass both the "dj" and the "dance" filters, the "dj"
     * rows pass only "dj", and the "remix" rows pass "dance" or an exact "remix". The artist
     * spelled "Karol G" here lowercases to the same value as "KAROL G" elsewhere, so the pulse key
     * treats the two spellings as one artist.
     */
    private val FOREIGN_APPLE = listOf(
        createTrack("ap1", 1, "hate that i made you love me", "Ariana Grande", "pop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap2", 2, "drop dead", "Olivia Rodrigo", "pop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap3", 3, "First Class", "Jack Harlow", "hiphop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap4", 4, "Don't You Worry Child", "Swedish House Mafia", "edm", "foreign", "apple", "week", "top_apple"),
        createTrack("ap5", 5, "Summer Remix Pack", "Calvin Harris", "remix", "foreign", "apple", "week", "top_apple"),
        createTrack("ap6", 6, "EDC Las Vegas Set", "Armin van Buuren", "dj", "foreign", "apple", "week", "top_apple"),
        createTrack("ap7", 7, "Loser", "Tame Impala", "rock", "foreign", "apple", "week", "top_apple"),
        createTrack("ap8", 8, "Provenza", "Karol G", "latin", "foreign", "apple", "week", "top_apple"),
        createTrack("ap9", 9, "How You Like That", "BLACKPINK", "kpop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap10", 10, "Choosin' Texas", "Ella Langley", "country", "foreign", "apple", "week", "top_apple"),
        createTrack("ap11", 11, "Rockstar", "Post Malone", "hiphop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap12", 12, "Happier Remix", "Marshmello", "remix", "foreign", "apple", "week", "top_apple"),
        createTrack("ap13", 13, "Animals Festival Mix", "Martin Garrix", "dj", "foreign", "apple", "week", "top_apple"),
        createTrack("ap14", 14, "Shivers", "Ed Sheeran", "pop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap15", 15, "Break My Soul", "Beyoncé", "pop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap16", 16, "Magnetic", "ILLIT", "kpop", "foreign", "apple", "week", "top_apple"),
        createTrack("ap17", 17, "Be By You", "Luke Combs", "country", "foreign", "apple", "week", "top_apple"),
        createTrack("ap18", 18, "Strobe Club Edit", "deadmau5", "edm", "foreign", "apple", "week", "top_apple"),
        createTrack("ap19", 19, "Despacito", "Luis Fonsi", "latin", "foreign", "apple", "week", "top_apple"),
        createTrack("ap20", 20, "Seven Nation Army", "The White Stripes", "rock", "foreign", "apple", "week", "top_apple")
    )

    /**
     * Served for "top_billboard", the ninth key in PULSE_KEYS. Many of its rows repeat
     * FOREIGN_SHAZAM's title and artist, so in the pulse feed those entries keep the shazam copy.
     * "Choosin' Texas", for example, comes through with id "sz1" and source "top_shazam", not
     * "bb1".
     */
    private val FOREIGN_BILLBOARD = listOf(
        createTrack("bb1", 1, "Choosin' Texas", "Ella Langley", "country", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb2", 2, "Boston", "Stella Lefty", "pop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb3", 3, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb4", 4, "Been By Now", "Morgan Wallen", "country", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb5", 5, "hate that i made you love me", "Ariana Grande", "pop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb6", 6, "Dracula", "Tame Impala & JENNIE", "kpop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb7", 7, "So Easy (To Fall In Love)", "Olivia Dean", "pop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb8", 8, "Janice STFU", "Drake", "hiphop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb9", 9, "Dead Fresh", "Lil Baby", "hiphop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb10", 10, "I'm Good (Blue)", "David Guetta & Bebe Rexha", "edm", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb11", 11, "Calm Down Remix", "Rema & Selena Gomez", "remix", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb12", 12, "Ultra Closing Set", "Carl Cox", "dj", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb13", 13, "Sweet Child O' Mine", "Guns N' Roses", "rock", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb14", 14, "BbY WOW", "KAROL G", "latin", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb15", 15, "Pink Venom", "BLACKPINK", "kpop", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb16", 16, "Die For You Remix", "The Weeknd", "remix", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb17", 17, "Under Control Live", "Calvin Harris", "dj", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb18", 18, "Gimme Love EDM Edit", "Joji", "edm", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb19", 19, "I Can't Love You Anymore", "Ella Langley & Morgan Wallen", "country", "foreign", "billboard", "week", "top_billboard"),
        createTrack("bb20", 20, "Risk It All", "Bruno Mars", "pop", "foreign", "billboard", "week", "top_billboard")
    )

    /**
     * Served for "top_global", the twelfth key in PULSE_KEYS. Unlike the other platform lists, its
     * rows carry region "global" rather than "foreign", so a check for region "foreign" does not
     * match them. Pulse rows that survive from this list keep that region.
     */
    private val FOREIGN_GLOBAL = listOf(
        createTrack("gl1", 1, "Choosin' Texas", "Ella Langley", "country", "global", "global", "week", "top_global"),
        createTrack("gl2", 2, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "global", "global", "week", "top_global"),
        createTrack("gl3", 3, "APT.", "ROSÉ & Bruno Mars", "kpop", "global", "global", "week", "top_global"),
        createTrack("gl4", 4, "Not Like Us", "Kendrick Lamar", "hiphop", "global", "global", "week", "top_global"),
        createTrack("gl5", 5, "I Knew It, I Knew You", "Taylor Swift", "pop", "global", "global", "week", "top_global"),
        createTrack("gl6", 6, "Espresso", "Sabrina Carpenter", "pop", "global", "global", "week", "top_global"),
        createTrack("gl7", 7, "Beautiful Things Remix", "Benson Boone", "remix", "global", "global", "week", "top_global"),
        createTrack("gl8", 8, "Lost Frequencies Live", "Lost Frequencies", "dj", "global", "global", "week", "top_global"),
        createTrack("gl9", 9, "Stairway to Heaven", "Led Zeppelin", "rock", "global", "global", "week", "top_global"),
        createTrack("gl10", 10, "Monaco", "Bad Bunny", "latin", "global", "global", "week", "top_global"),
        createTrack("gl11", 11, "Seven", "Jung Kook", "kpop", "global", "global", "week", "top_global"),
        createTrack("gl12", 12, "Houdini", "Eminem", "hiphop", "global", "global", "week", "top_global"),
        createTrack("gl13", 13, "Feel So Close Remix", "Calvin Harris", "remix", "global", "global", "week", "top_global"),
        createTrack("gl14", 14, "Tomorrowland Closing", "Amelie Lens", "dj", "global", "global", "week", "top_global"),
        createTrack("gl15", 15, "Good Luck, Babe!", "Chappell Roan", "pop", "global", "global", "week", "top_global"),
        createTrack("gl16", 16, "Birds of a Feather", "Billie Eilish", "pop", "global", "global", "week", "top_global"),
        createTrack("gl17", 17, "Million Dollar Baby", "Tommy Richman", "hiphop", "global", "global", "week", "top_global"),
        createTrack("gl18", 18, "Gimme Love EDM Edit", "Joji", "edm", "global", "global", "week", "top_global"),
        createTrack("gl19", 19, "A Bar Song (Tipsy)", "Shaboozey", "country", "global", "global", "week", "top_global"),
        createTrack("gl20", 20, "Dai Dai", "Shakira & Burna Boy", "latin", "global", "global", "week", "top_global")
    )

    /**
     * Served for "top_youtube", the eighth key in PULSE_KEYS. In the pulse feed its "Die With A
     * Smile" row loses to FOREIGN_SPOTIFY's and its "Espresso" row to FOREIGN_TIKTOK's. A row
     * first seen here, such as "Titanium Remix", survives with id "yt17".
     */
    private val FOREIGN_YOUTUBE = listOf(
        createTrack("yt1", 1, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt2", 2, "APT.", "ROSÉ & Bruno Mars", "kpop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt3", 3, "Espresso", "Sabrina Carpenter", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt4", 4, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt5", 5, "Birds of a Feather", "Billie Eilish", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt6", 6, "Beautiful Things", "Benson Boone", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt7", 7, "A Bar Song (Tipsy)", "Shaboozey", "country", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt8", 8, "Houdini", "Eminem", "hiphop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt9", 9, "Seven", "Jung Kook", "kpop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt10", 10, "I'm Good (Blue)", "David Guetta & Bebe Rexha", "edm", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt11", 11, "Good Luck, Babe!", "Chappell Roan", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt12", 12, "Million Dollar Baby", "Tommy Richman", "hiphop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt13", 13, "Please Please Please", "Sabrina Carpenter", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt14", 14, "Lose Control", "Teddy Swims", "pop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt15", 15, "Monaco", "Bad Bunny", "latin", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt16", 16, "Pink Venom", "BLACKPINK", "kpop", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt17", 17, "Titanium Remix", "David Guetta", "remix", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt18", 18, "Tomorrowland Intro", "Dimitri Vegas", "dj", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt19", 19, "Bohemian Rhapsody", "Queen", "rock", "foreign", "youtube", "week", "top_youtube"),
        createTrack("yt20", 20, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "youtube", "week", "top_youtube")
    )

    /**
     * Served for "top_tiktok", the seventh key in PULSE_KEYS. It holds both "Espresso" (pop) and
     * "Espresso Remix" (remix). Their titles differ, so the pulse key counts them as two tracks;
     * "Espresso Remix" still comes from FOREIGN_SHAZAM, which is gathered earlier.
     */
    private val FOREIGN_TIKTOK = listOf(
        createTrack("tt1", 1, "Espresso", "Sabrina Carpenter", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt2", 2, "A Bar Song (Tipsy)", "Shaboozey", "country", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt3", 3, "Million Dollar Baby", "Tommy Richman", "hiphop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt4", 4, "APT.", "ROSÉ & Bruno Mars", "kpop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt5", 5, "Birds of a Feather", "Billie Eilish", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt6", 6, "Good Luck, Babe!", "Chappell Roan", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt7", 7, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt8", 8, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt9", 9, "Magnetic", "ILLIT", "kpop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt10", 10, "Beautiful Things", "Benson Boone", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt11", 11, "Please Please Please", "Sabrina Carpenter", "pop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt12", 12, "BbY WOW", "KAROL G", "latin", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt13", 13, "I'm Good (Blue)", "David Guetta & Bebe Rexha", "edm", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt14", 14, "Gimme Love EDM Edit", "Joji", "edm", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt15", 15, "Espresso Remix", "Sabrina Carpenter", "remix", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt16", 16, "Ultra Miami Mix", "DJ Snake", "dj", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt17", 17, "Choosin' Texas", "Ella Langley", "country", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt18", 18, "Loser", "Tame Impala", "rock", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt19", 19, "Houdini", "Eminem", "hiphop", "foreign", "tiktok", "week", "top_tiktok"),
        createTrack("tt20", 20, "Dai Dai", "Shakira & Burna Boy", "latin", "foreign", "tiktok", "week", "top_tiktok")
    )

    /**
     * Served for "top_amazon", the eleventh key in PULSE_KEYS. Checked row by row, every title and
     * artist here also appears in a chart gathered earlier (shazam, spotify, tiktok or youtube).
     * With the current data, none of its rows reaches the pulse feed, though they still pass
     * through the pool before distinctBy.
     */
    private val FOREIGN_AMAZON = listOf(
        createTrack("az1", 1, "I Knew It, I Knew You", "Taylor Swift", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az2", 2, "Die With A Smile", "Lady Gaga & Bruno Mars", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az3", 3, "Birds of a Feather", "Billie Eilish", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az4", 4, "Espresso", "Sabrina Carpenter", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az5", 5, "A Bar Song (Tipsy)", "Shaboozey", "country", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az6", 6, "Not Like Us", "Kendrick Lamar", "hiphop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az7", 7, "Lose Control", "Teddy Swims", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az8", 8, "Beautiful Things", "Benson Boone", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az9", 9, "APT.", "ROSÉ & Bruno Mars", "kpop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az10", 10, "Good Luck, Babe!", "Chappell Roan", "pop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az11", 11, "Houdini", "Eminem", "hiphop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az12", 12, "Been By Now", "Morgan Wallen", "country", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az13", 13, "Seven", "Jung Kook", "kpop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az14", 14, "I'm Good (Blue)", "David Guetta & Bebe Rexha", "edm", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az15", 15, "Monaco", "Bad Bunny", "latin", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az16", 16, "Feel So Close Remix", "Calvin Harris", "remix", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az17", 17, "Tomorrowland Intro", "Dimitri Vegas", "dj", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az18", 18, "Bohemian Rhapsody", "Queen", "rock", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az19", 19, "Million Dollar Baby", "Tommy Richman", "hiphop", "foreign", "amazon", "week", "top_amazon"),
        createTrack("az20", 20, "Please Please Please", "Sabrina Carpenter", "pop", "foreign", "amazon", "week", "top_amazon")
    )

    /**
     * Served for both "persian_ai" and "top_ai_week", which get the same list. Neither key is in
     * PULSE_KEYS, so these rows never appear in pulseFeed or count in pulseTotal. Its "dance" row
     * falls under the grouped "dance" filter, while "traditional" and "rap" need an exact genre
     * match.
     */
    private val PERSIAN_AI = listOf(
        createTrack("ai1", 1, "Suno Night Drive", "AI Studio", "pop", "persian", "ai", "week", "persian_ai"),
        createTrack("ai2", 2, "Udio Farsi Cover", "AI Cover", "pop", "persian", "ai", "week", "persian_ai"),
        createTrack("ai3", 3, "Tehran Neural Mix", "DJ Neural", "dj", "persian", "ai", "week", "persian_ai"),
        createTrack("ai4", 4, "AI Remix Gole Yakh", "Suno Remix", "remix", "persian", "ai", "week", "persian_ai"),
        createTrack("ai5", 5, "Voice Clone Ballad", "Udio Ballad", "pop", "persian", "ai", "week", "persian_ai"),
        createTrack("ai6", 6, "Trap AI Tehran", "CatchyAI", "rap", "persian", "ai", "week", "persian_ai"),
        createTrack("ai7", 7, "House From Prompt", "Suno House", "dance", "persian", "ai", "week", "persian_ai"),
        createTrack("ai8", 8, "Santur Neural", "AI Santur", "traditional", "persian", "ai", "week", "persian_ai")
    )

    /**
     * Served for "ai_news" and not part of the pulse feed. Every row has genre "news", which none
     * of the grouped cases in filterByGenre cover, so "dj", "pop" and "dance" return an empty list
     * for this chart. Only "all", blank or an exact "news" keeps its rows. Their searchQuery still
     * ends in "official audio", because createTrack appends it to every row.
     */
    private val AI_NEWS = listOf(
        createTrack("ain1", 1, "OpenAI news today", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain2", 2, "Google Gemini update", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain3", 3, "اخبار هوش مصنوعی امروز", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain4", 4, "Sora video AI", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain5", 5, "ChatGPT update 2026", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain6", 6, "هوش مصنوعی ایران", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain7", 7, "NVIDIA AI chips", "AI News", "news", "persian", "ai_news", "today", "ai_news"),
        createTrack("ain8", 8, "Claude vs GPT", "AI News", "news", "persian", "ai_news", "today", "ai_news")
    )

    /**
     * Served for "trend_subject" only, outside the pulse feed. Like AI_NEWS it uses a single
     * genre, "subject", so any genre filter other than "all", blank or "subject" leaves it empty.
     * genresPresent still offers dj, pop and dance for it.
     */
    private val IR_SUBJECTS = listOf(
        createTrack("sub1", 1, "دلار تهران", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub2", 2, "طلای ۱۸ عیار", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub3", 3, "هوای تهران", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub4", 4, "پرسپولیس", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub5", 5, "استقلال", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub6", 6, "سریال جدید", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub7", 7, "کنسرت تهران", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub8", 8, "اخبار فوری ایران", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub9", 9, "بورس تهران", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject"),
        createTrack("sub10", 10, "آب و هوا شمال", "Google Trends IR", "subject", "persian", "subject", "today", "trend_subject")
    )

    /**
     * Returns the chart entries for menus: ten new ChartMeta objects per call, always in this
     * order. Every chart key named here resolves to a non-empty list in getChart. The English
     * chart keys that getChart knows do not appear here at all.
     */
    fun chartsMeta(englishFirst: Boolean = false): List<ChartMeta> {
        // Placed first in the returned list. Its key, "pulse_today", is the one getChart answers
        // with page 0 of pulseFeed.
        val pulse = ChartMeta("pulse_today", "Trend Emrooz", "Trend Today", "persian", "today", "pulse")
        // The month listen and download entries have no stored lists of their own. getChart
        // derives them from the same base rows as the search entry, so all three menu items show
        // identical tracks in identical order.
        return listOf(
            pulse,
            ChartMeta("persian_today", "Emrooz Hot", "Today Hot", "persian", "today", "best"),
            ChartMeta("persian_week", "Hafte Trend", "Week Trending", "persian", "week", "best"),
            ChartMeta("persian_month_search", "Mah Search", "Month Most searched", "persian", "month", "search"),
            ChartMeta("persian_month_listen", "Mah Listen", "Month Most listened", "persian", "month", "listen"),
            ChartMeta("persian_month_download", "Mah Download", "Month Most downloaded", "persian", "month", "download"),
            ChartMeta("persian_ai", "AI Music", "Best AI songs", "persian", "week", "ai"),
            ChartMeta("ai_news", "AI News", "AI News", "persian", "today", "news"),
            ChartMeta("trend_subject", "Mozoo IR", "IR Subjects", "persian", "today", "subject"),
            ChartMeta("top_shazam", "Shazam", "Shazam Top", "foreign", "week", "shazam")
        )
    }

    /**
     * Picks menu entries for a region name by filtering the full list from chartsMeta. The region
     * is lowercased with lowercase(), which does not depend on the device locale, so "EN", "En"
     * and "en" behave alike.
     */
    fun chartsMetaForRegion(region: String, englishFirst: Boolean = false): List<ChartMeta> {
        val all = chartsMeta(false)
        // Every English or platform alias yields just the top_shazam entry, because that is the
        // only chart key these branches select and it occurs once in the list. Any unrecognised
        // name, including "global" or an empty string, falls back to the persian entries rather
        // than to an empty list.
        return when (region.lowercase()) {
            "persian" -> all.filter { it.region == "persian" }
            "english", "foreign", "en" -> all.filter { it.chartKey == "top_shazam" }
            "platforms", "platform", "shazam" -> all.filter { it.chartKey == "top_shazam" }
            else -> all.filter { it.region == "persian" }
        }
    }

    /**
     * Charts merged into the pulse feed, in gathering order. That order sets each track's index
     * before the daily reorder and decides which copy of a repeated title and artist survives
     * deduplication. It must not contain "pulse_today": getChart answers that key by calling
     * pulseFeed, which would call getChart again without end. persian_month_listen repeats
     * persian_month_search's titles and artists, so after deduplication it adds no rows.
     */
    private val PULSE_KEYS = listOf(
        "persian_today", "persian_week", "persian_month_search",
        "top_shazam", "top_spotify", "top_apple", "top_tiktok", "top_youtube",
        "top_billboard", "persian_month_listen", "top_amazon", "top_global", "top_deezer"
    )

    /**
     * Rebuilds the whole combined feed on every call, then returns one page of it; nothing is
     * cached. After the reorder, ranks are rewritten from 1 to n, period becomes "today" and
     * platform gains " · D" plus the day, e.g. "shazam · D45", so a row's original chart rank is
     * not visible in the feed. Two calls on the same day return the same order, and a call after
     * local midnight may return a different one.
     */
    fun pulseFeed(page: Int = 0, pageSize: Int = 20): List<ChartTrack> {
        // Day of the year in the default time zone, from 1 to 365, or 366 in leap years. It seeds
        // the reorder and is appended to every row's platform.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val pool = mutableListOf<ChartTrack>()
        // Rows are appended chart by chart in PULSE_KEYS order, and each chart's rows keep their
        // stored order. So a track's index in pool is fixed for a given data set and changes only
        // when the lists or PULSE_KEYS change.
        PULSE_KEYS.forEach { key ->
            pool.addAll(getChart(key))
        }
        // Two rows count as the same track when title and artist match after trimming and
        // lowercasing. distinctBy keeps the first occurrence, so the surviving row carries the id,
        // genre, region and source of the earliest chart in PULSE_KEYS. For example, "Choosin'
        // Texas" by the same artist sits in top_shazam, top_apple, top_tiktok, top_billboard and
        // top_global, and only the shazam row, id "sz1", survives.
        val unique = pool.distinctBy { "${it.title.trim().lowercase()}|${it.artist.trim().lowercase()}" }
        // Each index i gets the sort key (i * 31 + day * 17) % 97. Since 31 and 97 share no
        // factor, indices 0 to 96 get distinct keys; beyond that, keys repeat and the stable sort
        // keeps tied rows in index order. The day term shifts every key by the same amount modulo
        // 97, which moves where the ordering wraps around. On day 1: i = 0 gives 17, i = 1 gives
        // 48, i = 2 gives 79, and i = 3 gives 110 % 97 = 13, so the fourth gathered track sorts
        // ahead of the first.
        val today = unique.mapIndexed { i, t -> i to t }
            // day-seeded reshuffle so the order changes from day to day
            .sortedBy { (i, _) -> (i * 31 + day * 17) % 97 }
            .map { it.second }
            .mapIndexed { i, t ->
                t.copy(
                    rank = i + 1,
                    period = "today",
                    platform = "${t.platform} · D$day"
                )
            }
        // A negative page number is treated as page 0, and start is clamped to the list size. With
        // 95 rows and pageSize 20, page 4 starts at 80, while page 5 would start at 100 and clamps
        // to 95.
        val start = (page.coerceAtLeast(0) * pageSize).coerceAtMost(today.size)
        // End is clamped as well, so page 4 in that example stops at 95 and returns only the last
        // 15 rows.
        val end = (start + pageSize).coerceAtMost(today.size)
        // Covers pages past the end, an empty pool and pageSize 0. A negative pageSize also ends
        // here, because end then falls below start for every page.
        if (start >= end) return emptyList()
        // subList returns a view over the list built in this call rather than a copy. That list is
        // local to this call, so the view is not shared with any other caller's result.
        return today.subList(start, end)
    }

    /**
     * Counts distinct title|artist pairs, using the same key as pulseFeed, over the same charts.
     * The count is floored at 1, so it never returns 0 even if every listed chart is empty.
     */
    fun pulseTotal(): Int {
        // flatMap gathers the charts in the same order as the forEach in pulseFeed, so the same
        // first occurrences survive deduplication. The whole pool, month variant copies included,
        // is rebuilt on every call, just as in pulseFeed.
        val pool = PULSE_KEYS.flatMap { getChart(it) }
        // This key must stay identical to the one in pulseFeed. If the two drifted apart, the
        // total would stop matching the number of rows pulseFeed pages over.
        val unique = pool.distinctBy { "${it.title.trim().lowercase()}|${it.artist.trim().lowercase()}" }
        return unique.size.coerceAtLeast(1)
    }

    /**
     * Plain alias of getChart with no extra filtering or copying, so tracksFor("pulse_today") also
     * yields only the first 20 feed rows.
     */
    fun tracksFor(chartKey: String): List<ChartTrack> = getChart(chartKey)

    /**
     * Resolves a chart key by exact, case-sensitive match. Stored charts come back as the same
     * list on every call, while the three persian month keys and pulse_today are rebuilt each
     * time. The english_* keys and any unknown key give an empty list, so this function neither
     * throws nor returns null. pulse_today returns only page 0 at the default size of 20; callers
     * wanting more rows must call pulseFeed with a page number.
     */
    fun getChart(chartKey: String): List<ChartTrack> = when (chartKey) {
        "pulse_today" -> pulseFeed()

        "persian_today" -> PERSIAN_TODAY
        "persian_week" -> PERSIAN_WEEK
        "persian_month_search" -> monthVariant(PERSIAN_MONTH_BASE, chartKey, "search")
        "persian_month_listen" -> monthVariant(PERSIAN_MONTH_BASE, chartKey, "listen")
        "persian_month_download" -> monthVariant(PERSIAN_MONTH_BASE, chartKey, "download")

        "english_today" -> emptyList()
        "english_week" -> emptyList()
        "english_month_search" -> emptyList()
        "english_month_listen" -> emptyList()
        "english_month_download" -> emptyList()

        "top_shazam" -> FOREIGN_SHAZAM
        "top_spotify" -> FOREIGN_SPOTIFY
        "top_apple" -> FOREIGN_APPLE
        "top_deezer" -> FOREIGN_DEEZER
        "top_billboard" -> FOREIGN_BILLBOARD
        "top_youtube" -> FOREIGN_YOUTUBE
        "top_tiktok" -> FOREIGN_TIKTOK
        "top_amazon" -> FOREIGN_AMAZON
        "top_global" -> FOREIGN_GLOBAL

        "persian_ai" -> PERSIAN_AI
        "top_ai_week" -> PERSIAN_AI
        "ai_news" -> AI_NEWS
        "trend_subject" -> IR_SUBJECTS

        else -> emptyList()
    }

    /**
     * Offers the same three genres for every region, only in a different order. "persian", in any
     * case, lists pop first; every other region, including unknown or empty names, lists dj first.
     */
    fun genresFor(region: String): List<String> = when (region.lowercase()) {
        "persian" -> listOf("pop", "dj", "dance")
        else -> listOf("dj", "pop", "dance")
    }

    /**
     * Returns the input list itself when no genre is chosen, and otherwise a new list in the
     * original order. Ranks are not renumbered, so gaps appear: filtering persian_today by "dj"
     * leaves its single dj row, still at rank 7.
     */
    fun filterByGenre(tracks: List<ChartTrack>, genre: String): List<ChartTrack> {
        // The requested genre is trimmed and lowercased, so " DJ " selects the same rows as "dj".
        // Track genres are only lowercased, not trimmed.
        val g = genre.trim().lowercase()
        // Whitespace alone trims to an empty string, so it counts as no filter, just like "all".
        if (g.isBlank() || g == "all") return tracks
        return tracks.filter { track ->
            val tg = track.genre.lowercase()
            // The grouped names match several stored genres and overlap: an "edm" row passes both
            // "dj" and "dance", and "house" behaves exactly like "dance". Filtering persian_today
            // by "dance" returns its two remix rows, at ranks 6 and 10. Any other name, such as
            // "rap", needs an exact match.
            when (g) {
                "dj" -> tg == "dj" || tg == "edm"
                "pop" -> tg == "pop"
                "dance", "house" -> tg == "dance" || tg == "house" || tg == "edm" || tg == "remix"
                else -> tg == g
            }
        }
    }

    /**
     * Builds the genre choices for a track list: "all" first, then the region's genres in
     * genresFor order.
     */
    fun genresPresent(tracks: List<ChartTrack>, region: String): List<String> {
        val allowed = genresFor(region)
        // Stored genres are lowercased here but compared without the grouping filterByGenre
        // applies. A list holding only "edm" rows therefore counts as having neither "dj" nor
        // "dance", even though both filters would show them.
        val present = tracks.map { it.genre.lowercase() }.toSet()
        val pinned = listOf("dj", "pop", "dance")
        // pinned holds the same three genres genresFor returns, so every allowed genre passes the
        // check; present only matters for a genre that genresFor returns and pinned lacks. Region
        // "persian" gives [all, pop, dj, dance] and any other region [all, dj, pop, dance], even
        // for an empty track list.
        return listOf("all") + allowed.filter { g -> g in present || g in pinned }
    }

    /**
     * Single construction path for every stored row. It is called only from the property
     * initializers above, so all rows exist once the object is initialized. It copies its
     * arguments into a ChartTrack, stores chartKey as source, and derives searchQuery.
     */
    private fun createTrack(
        id: String,
        rank: Int,
        title: String,
        artist: String,
        genre: String,
        region: String,
        platform: String,
        period: String,
        chartKey: String,
        coverHint: String? = null
    ): ChartTrack {
        // Search text is the title, a space, the artist, then a fixed suffix: title "Nafas" with
        // artist "X" gives "Nafas X official audio". Titles in Persian script pass through
        // unchanged.
        val search = "$title $artist official audio"
        // Every call in this object omits coverHint, so cover is null on all stored rows. The
        // copies made by monthVariant and pulseFeed keep that null.
        return ChartTrack(
            id = id,
            rank = rank,
            title = title,
            artist = artist,
            genre = genre,
            region = region,
            platform = platform,
            period = period,
            source = chartKey,
            searchQuery = search,
            cover = coverHint
        )
    }
}
