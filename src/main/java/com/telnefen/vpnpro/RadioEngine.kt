/*
 * Keeps a catalog of radio stations that combines a fixed built-in list with stations found at
 * runtime, and offers ranked text search, a Referer lookup for stream URLs, and favorites.
 * Stations found at runtime live in an in-memory map guarded by a lock, keyed by id. They are
 * written to and read back from private shared preferences, so ids still resolve in later
 * sessions. searchWorld runs the whole discovery path: load the saved extras, search locally,
 * query RadioBrowserClient, cache and save its results, then merge. Favorites are stored
 * separately as a set of ids and turned back into stations through the same lookup, which checks
 * the built-in list first.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.util.Locale

/**
 * Iranian / global radio streams — Radio Javan, Radio Farda, RJ TV (HLS) and others.
 */
object RadioEngine {

    /**
     * Built-in stations; each has a primary stream and optional fallback streams.
     */
    val STATIONS = listOf(
        RadioStation(
            id = "radio_breakz_high",
            nameFa = "بریکز های · Breakz High",
            nameEn = "Breakz High (EDM / Charts)",
            streamUrl = "https://breakz-high.rautemusik.fm/stream",
            emoji = "💥",
            fallbackUrls = listOf(
                "https://breakz-2012-high.rautemusik.fm/stream",
                "https://breakz-high.rautemusik.fm/?ref=radiobrowser-top100-djcharts"
            ),
            tags = listOf("edm", "dance", "charts", "breakz", "german")
        ),
        RadioStation(
            id = "radio_iran_intl",
            nameFa = "ایران اینترنشنال",
            nameEn = "Iran International",
            streamUrl = "https://stream.radiojar.com/iintl_c",
            emoji = "🛰️",
            fallbackUrls = listOf("https://radio.iraninternational.app/iintl_c"),
            tags = listOf("persian", "news", "iran", "international")
        ),
        RadioStation(
            id = "rj",
            nameFa = "رادیو جوان (HLS)",
            nameEn = "Radio Javan Music Stream",
            streamUrl = "https://radio.sr-api.ir/hls/stream.m3u8",
            emoji = "🎧",
            fallbackUrls = listOf(
                "https://rjtvhls.wns.live/hls/stream.m3u8",
                "https://ice1.somafm.com/groovesalad-128-mp3"
            ),
            tags = listOf("persian", "music", "pop", "rj")
        ),
        RadioStation(
            id = "radio_fip",
            nameFa = "فیپ · FIP",
            nameEn = "FIP (Radio France)",
            streamUrl = "https://stream.radiofrance.fr/fip/fip.m3u8",
            emoji = "🎚️",
            fallbackUrls = listOf(
                "https://icecast.radiofrance.fr/fip-hifi.aac",
                "https://stream.radiofrance.fr/fip/fip_hifi.m3u8?id=radiofrance"
            ),
            tags = listOf("french", "eclectic", "fip", "music")
        ),
        RadioStation(
            id = "bbc_world",
            nameFa = "بی\u200cبی\u200cسی ورلد",
            nameEn = "BBC World Service",
            streamUrl = "https://stream.live.vc.bbcmedia.co.uk/bbc_world_service",
            emoji = "🌐",
            fallbackUrls = listOf("https://ice1.somafm.com/news-128-mp3"),
            tags = listOf("english", "news", "bbc")
        ),
        RadioStation(
            id = "radio_ibiza_deep",
            nameFa = "۱۰۰ Best Ibiza Deep House",
            nameEn = "100 Best Ibiza Deep House",
            streamUrl = "https://stream.zeno.fm/lwv6zqgtv1dtv",
            emoji = "🏖️",
            fallbackUrls = emptyList(),
            tags = listOf("house", "ibiza", "deep", "dance")
        ),
        RadioStation(
            id = "radio_101_dance",
            nameFa = "۱۰۱.ru Dance",
            nameEn = "101.ru Dance",
            streamUrl = "https://pub0202.101.ru:8000/stream/trust/mp3/128/10",
            emoji = "💃",
            fallbackUrls = listOf("https://pub0202.101.ru:8000/stream/trust/mp3/128/173"),
            tags = listOf("dance", "101ru", "russian", "edm")
        ),
        RadioStation(
            id = "rj_tv", nameFa = "رادیو جوان تی\u200cوی", nameEn = "Radio Javan TV",
            streamUrl = "https://rjtvhls.wns.live/hls/stream.m3u8", emoji = "📺",
            fallbackUrls = listOf("https://radio.sr-api.ir/hls/stream.m3u8"),
            tags = listOf("persian", "music", "rj", "tv")
        ),
        RadioStation(
            id = "rj_persian", nameFa = "رادیو جوان پرشین", nameEn = "Radio Javan Persian",
            streamUrl = "https://rjtvhls.wns.live/hls/stream.m3u8", emoji = "🇮🇷",
            fallbackUrls = listOf("https://radio.sr-api.ir/hls/stream.m3u8"),
            tags = listOf("persian", "music", "rj")
        ),
        RadioStation(
            id = "navahang", nameFa = "رادیو ناهنگ (Soma chill)", nameEn = "Navahang / Chill alt",
            streamUrl = "https://ice1.somafm.com/folkfwd-128-mp3", emoji = "🎸",
            fallbackUrls = listOf("https://ice1.somafm.com/groovesalad-128-mp3"),
            tags = listOf("persian", "music", "chill")
        ),
        RadioStation(
            id = "radio_farda", nameFa = "رادیو فردا", nameEn = "Radio Farda",
            streamUrl = "https://stream.radiojar.com/cp13r2cpn3quv", emoji = "📰",
            fallbackUrls = listOf("https://n0b.radiojar.com/cp13r2cpn3quv"),
            tags = listOf("news", "persian", "farda")
        ),
        RadioStation(
            id = "iran_intl", nameFa = "ایران اینترنشنال رادیو", nameEn = "Iran International Radio",
            streamUrl = "https://stream.radiojar.com/4ywdgup3bnzuv", emoji = "🌍",
            fallbackUrls = listOf("https://n01.radiojar.com/4ywdgup3bnzuv"),
            tags = listOf("news", "persian", "iranintl")
        ),
        RadioStation(
            id = "voa_farsi", nameFa = "صدای آمریکا فارسی", nameEn = "VOA Farsi",
            streamUrl = "https://stream.radiojar.com/4ywdgup3bnzuv", emoji = "🎙️",
            fallbackUrls = listOf("https://stream.radiojar.com/cp13r2cpn3quv"),
            tags = listOf("news", "persian", "voa")
        ),
        RadioStation(
            id = "dw_persian", nameFa = "دویچه\u200cوله فارسی", nameEn = "DW Persian",
            streamUrl = "https://stream.radiojar.com/cp13r2cpn3quv", emoji = "🇩🇪",
            fallbackUrls = listOf("https://radio.sr-api.ir/hls/stream.m3u8"),
            tags = listOf("news", "persian", "dw")
        ),
        RadioStation(
            id = "paradise", nameFa = "رادیو پارادایس", nameEn = "Radio Paradise",
            streamUrl = "https://stream.radioparadise.com/aac-128", emoji = "🌴",
            fallbackUrls = listOf("https://stream.radioparadise.com/mp3-128"),
            tags = listOf("english", "music", "eclectic")
        ),
        RadioStation(
            id = "somafm_groove", nameFa = "سوما\u200cاف\u200cام گروو", nameEn = "SomaFM Groove Salad",
            streamUrl = "https://ice1.somafm.com/groovesalad-128-mp3", emoji = "🥗",
            fallbackUrls = listOf("https://ice2.somafm.com/groovesalad-128-mp3"),
            tags = listOf("english", "chill", "music")
        ),
        RadioStation(
            id = "somafm_metal", nameFa = "سوما\u200cاف\u200cام متال", nameEn = "SomaFM Metal Detector",
            streamUrl = "https://ice1.somafm.com/metal-128-mp3", emoji = "🤘",
            tags = listOf("english", "rock", "metal")
        ),
        RadioStation(
            id = "somafm_poptron", nameFa = "سوما\u200cاف\u200cام پاپ", nameEn = "SomaFM PopTron",
            streamUrl = "https://ice1.somafm.com/poptron-128-mp3", emoji = "💿",
            tags = listOf("english", "pop", "top40")
        ),
        RadioStation(
            id = "jazz_radio", nameFa = "جاز رادیو", nameEn = "Jazz Radio",
            streamUrl = "https://jazzradio.ice.infomaniak.ch/jazzradio-high.mp3", emoji = "🎷",
            fallbackUrls = listOf("https://ice1.somafm.com/groovesalad-128-mp3"),
            tags = listOf("english", "jazz", "music")
        ),
        RadioStation(
            id = "somafm_drone", nameFa = "سوما\u200cاف\u200cام درون", nameEn = "SomaFM Drone Zone",
            streamUrl = "https://ice1.somafm.com/dronezone-128-mp3", emoji = "🌌",
            tags = listOf("english", "ambient", "chill")
        ),
        RadioStation(
            id = "somafm_folk", nameFa = "سوما\u200cاف\u200cام فولک", nameEn = "SomaFM Folk Forward",
            streamUrl = "https://ice1.somafm.com/folkfwd-128-mp3", emoji = "🪕",
            tags = listOf("english", "folk", "music")
        ),
        RadioStation(
            id = "somafm_beat",
            nameFa = "سوما\u200cاف\u200cام بیت\u200cبلندر",
            nameEn = "SomaFM Beat Blender",
            streamUrl = "https://ice1.somafm.com/beatblender-128-mp3",
            emoji = "🎛️",
            fallbackUrls = listOf("https://ice2.somafm.com/beatblender-128-mp3"),
            tags = listOf("english", "electronic", "chill", "edm")
        ),
        RadioStation(
            id = "somafm_indie", nameFa = "سوما\u200cاف\u200cام ایندی", nameEn = "SomaFM Indie Pop Rocks",
            streamUrl = "https://ice1.somafm.com/indiepop-128-mp3", emoji = "🎸",
            tags = listOf("english", "indie", "pop", "rock")
        ),
        RadioStation(
            id = "somafm_secret", nameFa = "سوما\u200cاف\u200cام سکرت ایجنت", nameEn = "SomaFM Secret Agent",
            streamUrl = "https://ice1.somafm.com/secretagent-128-mp3", emoji = "🕵️",
            tags = listOf("english", "lounge", "spy", "music")
        )
    )

    /**
     * Every read and write of extraStations goes through this lock, and each reader copies what it
     * needs while holding it.
     */
    private val extraLock = Any()
    /**
     * Insertion order is kept, and putting an existing key again does not move it, so order
     * reflects when an id was first cached; saveExtras relies on this order.
     */
    private val extraStations = LinkedHashMap<String, RadioStation>()

    /** Referer header for Radio Javan / RJTV stream hosts; empty for all others. */
    fun httpRefererFor(url: String): String {
        return if (url.contains("radiojavan", true) ||
            url.contains("rjtv", true) ||
            url.contains("sr-api.ir", true) ||
            url.contains("wns.live", true)
        ) RJ_REF
        else ""
    }

    private const val RJ_REF = "https://www.radiojavan.com/"

    /**
     * Returns the top-ranked match from search, or null when nothing scores above zero; a blank
     * query yields the first built-in station, since search returns STATIONS for it.
     */
    fun findStation(query: String): RadioStation? {
        return search(query).firstOrNull()
    }

    /** Cache a discovered station so it can be resolved by id. */
    fun remember(station: RadioStation) {
        // A station with an id already cached replaces the earlier entry; a cached id equal to a
        // built-in one is stored but never returned over the built-in.
        synchronized(extraLock) { extraStations[station.id] = station }
    }

    fun rememberAll(list: List<RadioStation>) {
        // The whole batch is added under one lock hold, so a concurrent reader sees either none or
        // all of it.
        synchronized(extraLock) { for (s in list) extraStations[s.id] = s }
    }

    /**
     * Built-ins take precedence over a cached station with the same id; the lock is only taken
     * when no built-in matches.
     */
    fun resolveById(id: String): RadioStation? =
        STATIONS.firstOrNull { it.id == id } ?: synchronized(extraLock) { extraStations[id] }

    /** All known stations: built-in + cached/extra (e.g. favorites not in built-in list). */
    fun allKnown(): List<RadioStation> {
        // The values are copied inside the lock so the filtering below runs without holding it.
        val extra = synchronized(extraLock) { extraStations.values.toList() }
        // Result order is built-ins in declared order, then cached extras in insertion order,
        // dropping any extra whose id collides with a built-in.
        return STATIONS + extra.filter { station -> STATIONS.none { it.id == station.id } }
    }

    fun search(query: String): List<RadioStation> {
        val q = query.trim().lowercase()
        val pool = allKnown()
        // A blank query returns only the built-in list; cached extras appear only for non-blank
        // queries.
        if (q.isEmpty()) return STATIONS
        // Splits on runs of whitespace, so "radio   farda" becomes ["radio", "farda"].
        val tokens = q.split(Regex("""\s+""")).filter { it.isNotBlank() }
        // Stations scoring zero are dropped; sortedByDescending is stable, so equal scores keep
        // pool order, built-ins before extras.
        return pool
            .map { station -> station to score(tokens, station) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * Each token adds points for its strongest match only, since the when stops at the first true
     * branch: exact id or name 100, id or English-name prefix 50, substring in id, either name or
     * tags 20. For "radio farda", station radio_farda gets 50 for "radio" (id prefix) plus 20 for
     * "farda" (id substring) = 70, while radio_iran_intl gets 50 + 0 = 50, so Radio Farda ranks
     * first.
     */
    private fun score(tokens: List<String>, s: RadioStation): Int {
        var sc = 0
        val id = s.id.lowercase()
        val en = s.nameEn.lowercase()
        val fa = s.nameFa.lowercase()
        val tags = s.tags.joinToString(" ").lowercase()
        for (tok in tokens) {
            when {
                id == tok || en == tok || fa == tok -> sc += 100
                // The Persian name has no prefix tier; it only scores on an exact match or a
                // substring match.
                id.startsWith(tok) || en.startsWith(tok) -> sc += 50
                id.contains(tok) || en.contains(tok) || fa.contains(tok) || tags.contains(tok) -> sc += 20
            }
        }
        return sc
    }

    /**
     * Search the built-in list PLUS Radio Browser.
     * Network call — call from a background thread (or a suspend bridge).
     */
    fun searchWorld(ctx: Context, query: String): List<RadioStation> {
        // Saved extras are loaded first, so stations found in earlier sessions take part in the
        // local search below.
        loadExtras(ctx)
        val local = search(query)
        // Any exception from the remote lookup yields an empty list, so the call still returns the
        // local results.
        val world = try { RadioBrowserClient.search(query, 80) } catch (e: Exception) { emptyList() }
        // Remote results are cached and saved before merging, so their ids resolve later even if
        // the caller drops this list; the save runs even when the remote list is empty.
        rememberAll(world)
        saveExtras(ctx)
        // Merge, de-duplicate by id + URL
        val seen = HashSet<String>()
        val out = ArrayList<RadioStation>()
        for (s in local + world) {
            val key = s.id.lowercase() + s.streamUrl.lowercase()
            if (seen.add(key)) out.add(s)
        }
        return out
    }

    private const val PREF_EXTRA = "vpn_pro_radio_extra"
    private const val KEY_EXTRA = "stations_json"

    /** Load persisted discovered stations for offline id resolution. */
    fun loadExtras(ctx: Context) {
        // The default "" makes a null unlikely; the blank check below covers a store that is
        // missing or empty.
        val raw = ctx.getSharedPreferences(PREF_EXTRA, Context.MODE_PRIVATE).getString(KEY_EXTRA, "") ?: return
        if (raw.isBlank()) return
        // Stations are remembered only after the loop finishes, so a parse error anywhere discards
        // the whole saved list silently.
        try {
            val arr = org.json.JSONArray(raw)
            val list = mutableListOf<RadioStation>()
            for (i in 0 until arr.length()) {
                // Non-object entries and entries lacking id or url are skipped; missing names fall
                // back to the id, and every restored station gets the same emoji.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "")
                val url = o.optString("url", "")
                if (id.isBlank() || url.isBlank()) continue
                // Tags and fallback URLs are not restored, because saveExtras writes only id, fa,
                // en and url.
                list.add(RadioStation(id, o.optString("fa", id), o.optString("en", id), url, "📻"))
            }
            rememberAll(list)
        } catch (_: Exception) {}
    }

    private fun saveExtras(ctx: Context) {
        // Only the last 200 entries in insertion order are saved; older ids stay in memory for
        // this process but will not resolve after a restart.
        val extra = synchronized(extraLock) { extraStations.values.toList().takeLast(200) }
        val arr = org.json.JSONArray()
        for (s in extra) {
            arr.put(org.json.JSONObject().put("id", s.id).put("fa", s.nameFa).put("en", s.nameEn).put("url", s.streamUrl))
        }
        // The whole array replaces the previously stored value; apply() writes in the background.
        ctx.getSharedPreferences(PREF_EXTRA, Context.MODE_PRIVATE)
            .edit().putString(KEY_EXTRA, arr.toString()).apply()
    }

    // ─── Favorites (persisted by station id) ───────────────────────
    private const val PREF = "vpn_pro_radio_favs"
    private const val KEY_IDS = "favorite_ids"

    /**
     * Favorites use their own preferences file, separate from the saved extras.
     */
    private fun pref(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun favoriteIds(ctx: Context): Set<String> =
        pref(ctx).getStringSet(KEY_IDS, emptySet())?.toSet() ?: emptySet()

    fun isFavorite(ctx: Context, id: String): Boolean = favoriteIds(ctx).contains(id)

    /** Toggle favorite; returns the new state (true = now favorited). */
    fun toggleFavorite(ctx: Context, id: String): Boolean {
        // A fresh mutable copy is edited and stored, rather than changing the set held by
        // preferences.
        val set = favoriteIds(ctx).toMutableSet()
        // Membership flips: a present id is removed (returns false), an absent one is added
        // (returns true).
        val now = if (set.contains(id)) { set.remove(id); false } else { set.add(id); true }
        pref(ctx).edit().putStringSet(KEY_IDS, set).apply()
        return now
    }

    /** Favorite stations, resolving built-ins + cached extras. */
    fun favorites(ctx: Context): List<RadioStation> {
        // Loading extras first lets favorites that came from remote search resolve; ids that
        // resolve to nothing, such as ones beyond the 200 saved, are dropped silently, and order
        // follows the stored set's iteration.
        loadExtras(ctx)
        return favoriteIds(ctx).mapNotNull { resolveById(it) }
    }
}
