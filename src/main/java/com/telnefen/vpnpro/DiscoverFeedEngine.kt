/*
 * Aggregates headlines for the Discover screen from a fixed catalog of RSS and Atom feeds grouped
 * by category string. A category fetch walks that category's enabled sources in catalog order and
 * asks each one only for the items still missing. It then drops sports-looking titles from game
 * and console results, de-duplicates by link and trims to the requested count. Each source read
 * goes through fetchSource, which serves a fresh in-memory copy when it has one. Otherwise it
 * downloads and parses the feed with parseRss, stores the result in memory and in
 * SharedPreferences, and falls back to that stored copy when the network fails. The in-memory map
 * is shared by every fetch thread; fetchCategory delivers its result on the main thread, while the
 * Blocking methods run on the caller's thread.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.max
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** RSS aggregator for Discover (news, tech, AI, security, hack). */
object DiscoverFeedEngine {
    /**
     * Name of the SharedPreferences file holding the disk cache; each source is stored under the
     * key "c_" followed by its id.
     */
    private const val PREF = "discover_feed_cache_v1"
    /**
     * Freshness window for memory entries: 15 × 60 × 1000 = 900000 ms, i.e. 15 minutes. The disk
     * copy is read without any age check.
     */
    private const val CACHE_MS = 15 * 60 * 1000L
    /**
     * Maps a source id to (time stored in epoch ms, parsed items). It is a concurrent map because
     * fetchCategory threads for different categories can read and write it at the same time.
     * Entries are only overwritten, never removed.
     */
    private val memoryCache = ConcurrentHashMap<String, Pair<Long, List<FeedItem>>>()
    /**
     * Used to hand fetchCategory results back to the main looper so callbacks can update UI.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Feed catalog. Each entry carries an id (used as the cache key and the per-source settings
     * switch), two display names, the feed URL and a category string. A source appears only under
     * a category string that matches exactly. Order matters: category fetches fill their quota
     * from earlier entries first.
     */
    val SOURCES: List<FeedSource> = listOf(
        FeedSource("bbc", "بی‌بی‌سی فارسی", "BBC Persian", "https://feeds.bbci.co.uk/persian/rss.xml", "world"),
        FeedSource("bbc_world", "بی‌بی‌سی جهان", "BBC World", "https://feeds.bbci.co.uk/news/world/rss.xml", "world"),
        FeedSource("google_world", "گوگل جهان", "Google World FA", "https://news.google.com/rss/headlines/section/topic/WORLD?hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("isna", "ایسنا", "ISNA", "https://www.isna.ir/rss", "iran"),
        FeedSource("tasnim", "تسنیم", "Tasnim", "https://www.tasnimnews.com/fa/rss/allnews", "iran"),
        FeedSource("mehr", "مهر", "Mehr News", "https://www.mehrnews.com/rss", "iran"),
        FeedSource("irna", "ایرنا", "IRNA", "https://www.irna.ir/rss", "iran"),
        FeedSource("yjc", "باشگاه خبرنگاران", "YJC", "https://www.yjc.ir/fa/rss/allnews", "iran"),
        FeedSource("khabar", "خبرآنلاین", "KhabarOnline", "https://www.khabaronline.ir/rss", "iran"),
        FeedSource("hamshahri", "همشهری", "Hamshahri", "https://www.hamshahrionline.ir/rss", "iran"),
        FeedSource("zoomg", "زومجی", "Zoomg", "https://www.zoomg.ir/feed/", "game"),
        FeedSource("dw_fa", "دویچه‌وله فارسی", "DW Persian", "https://rss.dw.com/rdf/rss-fa-all", "world"),
        FeedSource("euronews_fa", "یورونیوز فارسی", "Euronews FA", "https://fa.euronews.com/rss", "world"),
        FeedSource("theverge", "The Verge", "The Verge", "https://www.theverge.com/rss/index.xml", "tech"),
        FeedSource("google_ai", "گوگل · هوش مصنوعی", "Google AI FA", "https://news.google.com/rss/search?q=%D9%87%D9%88%D8%B4+%D9%85%D8%B5%D9%86%D9%88%D8%B9%DB%8C&hl=fa&gl=IR&ceid=IR:fa", "ai"),
        FeedSource("digiato", "دیجیاتو", "Digiato", "https://digiato.com/feed", "tech"),
        FeedSource("zoomit", "زومیت", "Zoomit", "https://www.zoomit.ir/feed/", "tech"),
        FeedSource("bbc_tech", "بی‌بی‌سی · فناوری", "BBC Tech FA", "https://feeds.bbci.co.uk/persian/science/rss.xml", "ai"),
        // Game feeds (no football in game tab)
        FeedSource("google_games", "گوگل نیوز · بازی", "Google News Games FA", "https://news.google.com/rss/search?q=PlayStation+OR+Xbox+OR+Nintendo+OR+Steam+OR+%22PC+game%22+OR+%D8%A8%D8%A7%D8%B2%DB%8C+%D9%88%DB%8C%D8%AF%DB%8C%D9%88%DB%8C%DB%8C+-football+-soccer+-%D9%81%D9%88%D8%AA%D8%A8%D8%A7%D9%84+-%D9%88%D8%B1%D8%B2%D8%B4&hl=en-US&gl=US&ceid=US:en", "game"),
        FeedSource("zoomit_games", "زومیت · گیم", "Zoomit Gaming", "https://www.zoomit.ir/game/feed/", "game"),
        FeedSource("ign", "IGN", "IGN", "https://feeds.ign.com/ign/all", "game"),
        // Tech / world / disaster / security / life
        FeedSource("google_tech", "گوگل · فناوری", "Google Tech FA", "https://news.google.com/rss/headlines/section/topic/TECHNOLOGY?hl=fa&gl=IR&ceid=IR:fa", "tech"),
        FeedSource("google_disaster", "حوادث و زلزله", "Disasters FA", "https://news.google.com/rss/search?q=%D8%B2%D9%84%D8%B2%D9%84%D9%87+OR+%D8%B3%DB%8C%D9%84+OR+%D8%AD%D8%A7%D8%AF%D8%AB%D9%87+OR+%D8%A7%D9%86%D9%81%D8%AC%D8%A7%D8%B1&hl=fa&gl=IR&ceid=IR:fa", "disaster"),
        FeedSource("google_world_disaster", "World disasters", "World disasters", "https://news.google.com/rss/search?q=earthquake+OR+flood+OR+explosion+OR+disaster&hl=en-US&gl=US&ceid=US:en", "disaster"),
        FeedSource("bbc_top", "بی‌بی‌سی تیتر", "BBC Top Stories", "https://feeds.bbci.co.uk/news/rss.xml", "world"),
        FeedSource("aljazeera_rss", "الجزیره", "Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml", "world"),
        FeedSource("guardian_world", "گاردین جهان", "Guardian World", "https://www.theguardian.com/world/rss", "world"),
        FeedSource("npr_news", "NPR", "NPR News", "https://feeds.npr.org/1001/rss.xml", "world"),
        FeedSource("nyt_world", "نیویورک تایمز جهان", "NYT World", "https://rss.nytimes.com/services/xml/rss/nyt/World.xml", "world"),
        FeedSource("wired", "وایرِد", "Wired", "https://www.wired.com/feed/rss", "tech"),
        FeedSource("ars", "Ars Technica", "Ars Technica", "https://feeds.arstechnica.com/arstechnica/index", "tech"),
        FeedSource("bbc_tech_en", "بی‌بی‌سی تک", "BBC Technology", "https://feeds.bbci.co.uk/news/technology/rss.xml", "tech"),
        FeedSource("nyt_tech", "نیویورک تایمز تک", "NYT Tech", "https://rss.nytimes.com/services/xml/rss/nyt/Technology.xml", "tech"),
        FeedSource("polygon", "پالیگان", "Polygon", "https://www.polygon.com/rss/index.xml", "game"),
        FeedSource("pcgamer", "پی‌سی گیمر", "PC Gamer", "https://www.pcgamer.com/rss/", "game"),
        FeedSource("lifehacker", "لایف‌هکر", "Lifehacker", "https://lifehacker.com/rss", "life"),
        FeedSource("google_life", "گوگل · زندگی روزمره", "Google Daily Life FA", "https://news.google.com/rss/search?q=%D8%B2%D9%86%D8%AF%DA%AF%DB%8C+%D8%B1%D9%88%D8%B2%D9%85%D8%B1%D9%87+OR+%D8%B3%D9%84%D8%A7%D9%85%D8%AA+OR+%D8%AE%D9%88%D8%A7%D8%A8&hl=fa&gl=IR&ceid=IR:fa", "life"),
        FeedSource("google_health", "گوگل · سلامت", "Google Health FA", "https://news.google.com/rss/headlines/section/topic/HEALTH?hl=fa&gl=IR&ceid=IR:fa", "life"),
        FeedSource("krebs", "کربز سکیوریتی", "Krebs on Security", "https://krebsonsecurity.com/feed/", "security"),
        FeedSource("thn", "هکر نیوز", "The Hacker News", "https://feeds.feedburner.com/TheHackersNews", "security"),
        FeedSource("bleeping", "بلیپینگ‌کامپیوتر", "Bleeping Computer", "https://www.bleepingcomputer.com/feed/", "security"),
        FeedSource("google_security", "گوگل · امنیت سایبری", "Google Cyber FA", "https://news.google.com/rss/search?q=%D8%A7%D9%85%D9%86%DB%8C%D8%AA+%D8%B3%D8%A7%DB%8C%D8%A8%D8%B1%DB%8C+OR+ransomware+OR+phishing&hl=fa&gl=IR&ceid=IR:fa", "security"),
        FeedSource("hnrss", "هکر نیوز فرانت", "Hacker News", "https://hnrss.org/frontpage", "hack"),
        FeedSource("google_hack", "گوگل · نکته و هک روز", "Google Lifehack FA", "https://news.google.com/rss/search?q=lifehack+OR+%D9%86%DA%A9%D8%AA%D9%87+%D8%B1%D9%88%D8%B2+OR+%D9%87%DA%A9+%D8%A7%D8%AE%D9%84%D8%A7%D9%82%DB%8C&hl=fa&gl=IR&ceid=IR:fa", "hack"),
        FeedSource("nasa", "ناسا", "NASA Breaking", "https://www.nasa.gov/rss/dyn/breaking_news.rss", "science"),
        FeedSource("sciencedaily", "ساینس دیلی", "ScienceDaily", "https://www.sciencedaily.com/rss/all.xml", "science"),
        FeedSource("bbc_sci", "بی‌بی‌سی علم", "BBC Science", "https://feeds.bbci.co.uk/news/science_and_environment/rss.xml", "science"),
        FeedSource("google_science", "گوگل · علم", "Google Science FA", "https://news.google.com/rss/headlines/section/topic/SCIENCE?hl=fa&gl=IR&ceid=IR:fa", "science"),
        FeedSource("space_com", "اسپیس", "Space.com", "https://www.space.com/feeds/all", "science"),
        FeedSource("ps_blog", "پلی‌استیشن بلاگ", "PlayStation Blog", "https://blog.playstation.com/feed/", "console"),
        FeedSource("xbox_wire", "ایکس‌باکس", "Xbox Wire", "https://news.xbox.com/en-us/feed/", "console"),
        FeedSource("google_console", "گوگل · کنسول و انتشار", "Console releases", "https://news.google.com/rss/search?q=PlayStation+OR+Xbox+OR+Nintendo+OR+%22game+release%22&hl=en-US&gl=US&ceid=US:en", "console"),
        FeedSource("nintendolife", "نینتندو لایف", "Nintendo Life", "https://www.nintendolife.com/feeds/latest", "console"),
        // Sports
        FeedSource("varzesh3", "ورزش سه", "Varzesh3", "https://www.varzesh3.com/rss/all", "sports"),
        FeedSource("google_sports_fa", "گوگل ورزش", "Google Sports FA", "https://news.google.com/rss/headlines/section/topic/SPORTS?hl=fa&gl=IR&ceid=IR:fa", "sports"),
        FeedSource("bbc_sport", "بی‌بی‌سی ورزش", "BBC Sport", "https://feeds.bbci.co.uk/sport/rss.xml", "sports"),
        // Wrestling news
        FeedSource("google_wrestling", "کشتی / کشتی فرنگی", "Wrestling FA", "https://news.google.com/rss/search?q=%DA%A9%D8%B4%D8%AA%DB%8C&hl=fa&gl=IR&ceid=IR:fa", "wrestling"),
        // Aparat RSS feeds
        FeedSource("aparat_varzeshi", "آپارات ورزشی", "Aparat Sports", "https://www.aparat.com/rss/varzeshi", "aparat"),
        FeedSource("aparat_fun", "آپارات فان", "Aparat Fun", "https://www.aparat.com/rss/fun", "aparat"),
        FeedSource("aparat_newsish", "آپارات خبری", "Aparat News-ish", "https://www.aparat.com/rss/khabari", "aparat"),
        // Breaking news FA
        FeedSource("google_fa_breaking", "فوری فارسی", "Breaking FA", "https://news.google.com/rss/search?q=%D9%81%D9%88%D8%B1%D9%8A&hl=fa&gl=IR&ceid=IR:fa", "world"),
        // Additional sources for existing categories
        FeedSource("varzesh3_foot", "ورزش۳ فوتبال", "Varzesh3 Football", "https://www.varzesh3.com/rss/football", "sports"),
        FeedSource("digiato_game", "دیجیاتو بازی", "Digiato Games", "https://digiato.com/category/gaming/feed", "game"),
        FeedSource("zoomit_mobile", "زومیت موبایل", "Zoomit Mobile", "https://www.zoomit.ir/mobile/feed/", "tech"),
        FeedSource("mehr_culture", "مهر فرهنگ", "Mehr Culture", "https://www.mehrnews.com/rss/tp/6", "iran"),
        FeedSource("isna_politic", "ایسنا سیاست", "ISNA Politics", "https://www.isna.ir/rss/tp/14", "iran"),
        // Iran outlets
        FeedSource("entekhab", "انتخاب", "Entekhab", "https://www.entekhab.ir/fa/rss/allnews", "iran"),
        FeedSource("farsnews", "فارس", "Fars News", "https://www.farsnews.ir/rss", "iran"),
        FeedSource("tabnak", "تابناک", "Tabnak", "https://www.tabnak.ir/fa/rss/allnews", "iran"),
        FeedSource("asriran", "عصر ایران", "Asr Iran", "https://www.asriran.com/fa/rss/allnews", "iran"),
        FeedSource("radiofarda_g", "رادیو فردا", "Radio Farda FA", "https://news.google.com/rss/search?q=%D8%B1%D8%A7%D8%AF%DB%8C%D9%88+%D9%81%D8%B1%D8%AF%D8%A7&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("iranintl_g", "ایران اینترنشنال", "Iran International FA", "https://news.google.com/rss/search?q=%D8%A7%DB%8C%D8%B1%D8%A7%D9%86+%D8%A7%DB%8C%D9%86%D8%AA%D8%B1%D9%86%D8%B4%D9%86%D8%A7%D9%84&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("bbc_fa_iran", "بی‌بی‌سی ایران", "BBC Persian Iran", "https://feeds.bbci.co.uk/persian/iran/rss.xml", "iran"),
        FeedSource("google_fa_top", "گوگل فارسی · تیتر", "Google FA Top", "https://news.google.com/rss?hl=fa&gl=IR&ceid=IR:fa", "iran"),
        FeedSource("google_fa_nation", "گوگل فارسی · ایران", "Google FA Iran", "https://news.google.com/rss/headlines/section/topic/NATION?hl=fa&gl=IR&ceid=IR:fa", "iran"),
        FeedSource("google_fa_biz", "گوگل فارسی · اقتصاد", "Google FA Business",
            "https://news.google.com/rss/headlines/section/topic/BUSINESS?hl=fa&gl=IR&ceid=IR:fa", "iran"),
        FeedSource("ilna", "ایلنا", "ILNA", "https://www.ilna.ir/fa/rss/allnews", "iran"),
        FeedSource("iribnews", "خبر صداوسیما", "IRIB News", "https://www.iribnews.ir/fa/rss/allnews", "iran"),
        FeedSource("pana", "پانا", "PANA", "https://www.pana.ir/rss", "iran"),
        FeedSource("fararu", "فرارو", "Fararu", "https://fararu.com/fa/rss/allnews", "iran"),
        FeedSource("jamaran", "جماران", "Jamaran", "https://www.jamaran.news/rss", "iran"),
        FeedSource("borna", "برنا", "Borna", "https://www.borna.news/fa/rss", "iran"),
        FeedSource("bartarinha", "برترین‌ها", "Bartarinha", "https://www.bartarinha.ir/fa/rss", "iran"),
        FeedSource("eghtesadnews", "اقتصادنیوز", "EghtesadNews", "https://www.eghtesadnews.com/fa/rss", "iran"),
        FeedSource("tejaratnews", "تجارت‌نیوز", "TejaratNews", "https://www.tejaratnews.com/rss", "iran"),
        FeedSource("donyaeqtesad", "دنیای اقتصاد", "Donya-e-Eqtesad", "https://donya-e-eqtesad.com/feeds/", "iran"),
        FeedSource("fartak", "فرتاک نیوز", "Fartak", "https://www.fartaknews.com/rss", "iran"),
        FeedSource("alef", "الف", "Alef", "https://www.alef.ir/rss", "iran"),
        FeedSource("mashregh", "مشرق", "Mashregh", "https://www.mashreghnews.ir/rss", "iran"),
        FeedSource("khabarfoori", "خبرفوری", "KhabarFoori", "https://www.khabarfoori.com/rss", "iran"),
        FeedSource("google_fa_ent", "گوگل فارسی · فرهنگ", "Google FA Culture",
            "https://news.google.com/rss/headlines/section/topic/ENTERTAINMENT?hl=fa&gl=IR&ceid=IR:fa", "iran"),
        // Diaspora Persian outlets (through Google News FA search)
        FeedSource("voa_fa_g", "صدای آمریکا فارسی", "VOA Persian",
            "https://news.google.com/rss/search?q=%D8%B5%D8%AF%D8%A7%DB%8C+%D8%A2%D9%85%D8%B1%DB%8C%DA%A9%D8%A7+%D9%81%D8%A7%D8%B1%D8%B3%DB%8C&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("zamaneh_g", "رادیو زمانه", "Radio Zamaneh",
            "https://news.google.com/rss/search?q=%D8%B1%D8%A7%D8%AF%DB%8C%D9%88+%D8%B2%D9%85%D8%A7%D9%86%D9%87&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("iranwire_g", "ایران‌وایر", "IranWire",
            "https://news.google.com/rss/search?q=%D8%A7%DB%8C%D8%B1%D8%A7%D9%86+%D9%88%D8%A7%DB%8C%D8%B1&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("independent_fa_g", "ایندیپندنت فارسی", "Independent Persian",
            "https://news.google.com/rss/search?q=%D8%A7%DB%8C%D9%86%D8%AF%DB%8C%D9%BE%D9%86%D8%AF%D9%86%D8%AA+%D9%81%D8%A7%D8%B1%D8%B3%DB%8C&hl=fa&gl=IR&ceid=IR:fa", "world"),
        FeedSource("gamefa", "گیمفا", "Gamefa", "https://gamefa.com/feed/", "game"),
        FeedSource("gadgetnews", "گجت‌نیوز", "GadgetNews", "https://gadgetnews.net/feed/", "tech"),
        // Sports (Persian-first)
        FeedSource("tarafdari", "طرفداری", "Tarafdari", "https://www.tarafdari.com/rss.xml", "sports"),
        FeedSource("khabarvarzeshi", "خبر ورزشی", "Khabar Varzeshi", "https://www.khabarvarzeshi.com/rss", "sports"),
        // Life / lifestyle Persian
        FeedSource("kojaro", "کجارو", "Kojaro", "https://www.kojaro.com/feed/", "life")
    )

    /**
     * Keeps catalog order. With ctx null every source of the category is returned; with a context,
     * AppSettingsStore.newsSourceOn decides per source id whether it is included.
     */
    fun sourcesFor(category: String, ctx: Context? = null): List<FeedSource> =
        SOURCES.filter { it.category == category }
            .filter { ctx == null || AppSettingsStore.newsSourceOn(ctx, it.id) }

    /**
     * Flags game-tab items whose titles look like football / sports news.
     * Titles naming EA SPORTS FC / FIFA numbered games are never flagged.
     */
    fun isSportsNoise(title: String): Boolean {
        // Lowercased once so the Latin terms below match regardless of case.
        val blob = title.lowercase()
        // Allowlist checked first. "FIFA 23 football update" returns false here, before the
        // football term is ever looked at.
        if (Regex("\\b(ea\\s*fc|fifa\\s*2[0-9]|ultimate team|fc\\s*2[0-9])\\b", RegexOption.IGNORE_CASE).containsMatchIn(blob)) return false
        // Plain substring terms, not whole words. Terms ending in a space, such as "nfl ", need a
        // following character, so they do not match at the very end of a title.
        val bad = listOf(
            "football", "soccer", "premier league", "la liga", "bundesliga", "champions league",
            "world cup", "transfer window", "striker", "midfielder", "varzesh", "فوتبال", "لیگ برتر",
            "پرسپولیس", "استقلال", "رئال مادرید", "بارسلونا", "منچستر", "چلسی", "یوونتوس",
            "جام جهانی", "نیمار", "مسی ", "رونالدو", "کریستیانو",
            "ورزش۳", "ورزش 3", "گلزنی", "nba finals", "nfl ", "mlb ", "ufc fight", "ورزش"
        )
        // Example: "Champions League final date set" contains "champions league", so true; "New
        // trailer for a puzzle game" matches no term, so false.
        if (bad.any { blob.contains(it) }) return true
        return false
    }

    /**
     * Same pipeline as fetchCategory, but it runs on the caller's thread and does network I/O, so
     * keep it off the main thread. It over-fetches to three times the limit: limit 10 gives need
     * 30, so if the first source returns 12 the next is asked for 18. Filtering and de-duplication
     * can still leave fewer than limit, and the result is empty when no source answers.
     */
    fun fetchCategoryBlocking(ctx: Context, category: String, limit: Int): List<FeedItem> {
        val items = ArrayList<FeedItem>()
        val need = limit * 3
        for (src in sourcesFor(category, ctx)) {
            if (items.size >= need) break
            // Each source is asked only for the remaining shortfall, so items never grows past
            // need.
            items.addAll(fetchSource(ctx, src, need - items.size))
        }
        // Only game and console are filtered; every other category keeps sports titles.
        val filtered = if (category == "game" || category == "console") {
            items.filterNot { isSportsNoise(it.title) }
        } else items
        // The key is the link, or the title when the link is blank. Duplicates keep the first
        // occurrence, which comes from the source earliest in catalog order.
        return filtered.distinctBy { it.link.ifBlank { it.title } }.take(limit)
    }

    /**
     * Starts a new thread on each call, with no pooling or cancellation, and posts cb with the
     * result, which may be empty.
     */
    fun fetchCategory(ctx: Context, category: String, limit: Int, cb: (List<FeedItem>) -> Unit) {
        thread(name = "discover-rss-$category") {
            val need = limit * 3
            val items = ArrayList<FeedItem>()
            // Pull from every source of the category until enough items are collected.
            for (src in sourcesFor(category, ctx)) {
                if (items.size >= need) break
                // Requesting need - items.size keeps the total at or below need; fetchSource trims
                // every return path to its limit.
                val got = fetchSource(ctx, src, need - items.size)
                items.addAll(got)
            }
            // Strict game feed: strip sports/football from mixed sources.
            val filtered = if (category == "game" || category == "console") {
                items.filterNot { isSportsNoise(it.title) }
            } else items
            // Dedupe by link (title fallback) across all sources so
            // duplicate stories from two aggregators don't both surface.
            val deduped = filtered.distinctBy { it.link.ifBlank { it.title } }
            val out = deduped.take(limit)
            // cb runs on the main looper, not on this worker thread.
            mainHandler.post { cb(out) }
        }
    }

    /**
     * Fetches a custom RSS feed by URL.
     */
    fun fetchUrlBlocking(rssUrl: String, sourceName: String, limit: Int): List<FeedItem> {
        // Works for any URL but bypasses both caches and stores nothing. Any failure yields an
        // empty list, including a bad URL, a timeout or an HTTP error status, since
        // HttpURLConnection throws on reading an error response.
        return try {
            val conn = URL(rssUrl).openConnection() as HttpURLConnection
            // Connecting gives up after 10 s and each read stalls at most 12 s; the whole download
            // has no overall limit.
            conn.connectTimeout = 10_000
            conn.readTimeout = 12_000
            conn.setRequestProperty("User-Agent", "PersianVpnDiscover/3.2.35")
            // HttpURLConnection follows redirects only within the same protocol, not from http to
            // https or back.
            conn.instanceFollowRedirects = true
            // The whole body is read into memory as UTF-8, regardless of any encoding the feed
            // declares.
            val xml = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()
            // At least 4 items are parsed, then trimmed: limit 2 parses 4 and returns 2, while
            // limit 0 returns nothing.
            parseRss(xml, sourceName, max(limit, 4)).take(limit)
        } catch (_: Exception) { emptyList() }
    }

    /** Fetch one source — fresh memory cache, else network, falling back to disk cache. */
    private fun fetchSource(ctx: Context, src: FeedSource, limit: Int): List<FeedItem> {
        // One timestamp for the whole call, used for both the disk-seeded and the network-filled
        // memory entries.
        val now = System.currentTimeMillis()
        // A memory hit must be younger than CACHE_MS and non-empty, and it returns at most what
        // was cached. An entry filled by a request for 3 items holds max(3, 8) = 8, so a request
        // for 30 within 15 minutes still gets only 8.
        memoryCache[src.id]?.let { (ts, list) ->
            if (now - ts < CACHE_MS && list.isNotEmpty()) return list.take(limit)
        }
        // The disk copy is put into memory stamped with the current time, but the method still
        // goes on to the network. That entry is what memory holds afterwards only if the download
        // parses to nothing, and later calls within 15 minutes then receive it.
        val cached = diskCache(ctx, src.id)
        if (cached != null && cached.isNotEmpty()) {
            memoryCache[src.id] = now to cached
        }
        return try {
            val conn = URL(src.rssUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 12_000
            conn.setRequestProperty(
                "User-Agent",
                "PersianVpnDiscover/3.1.7",
            )
            conn.instanceFollowRedirects = true
            val xml = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()
            // At least 8 items are parsed so the cache can serve later, larger requests.
            // src.nameFa is stored as each item's source name.
            val parsed = parseRss(xml, src.nameFa, max(limit, 8))
            // An empty parse leaves both caches as they were, so a feed that briefly returns
            // nothing does not replace the stored copy.
            if (parsed.isNotEmpty()) {
                memoryCache[src.id] = now to parsed
                saveDiskCache(ctx, src.id, parsed)
            }
            parsed.take(limit)
        } catch (_: Exception) {
            // On any exception the disk copy is read again and trimmed; without one the result is
            // an empty list. Items from disk carry no publication date.
            diskCache(ctx, src.id)?.take(limit) ?: emptyList()
        }
    }

    /**
     * Stream-parses RSS items and Atom entries, keeping title, link and date for each, and stops
     * once limit items are collected. Only the most recent start tag decides where text goes. Text
     * inside other elements, such as descriptions, is ignored, and text outside any item, like the
     * channel title, never becomes an item.
     */
    private fun parseRss(xml: String, sourceName: String, limit: Int): List<FeedItem> {
        val out = ArrayList<FeedItem>()
        try {
            val factory = XmlPullParserFactory.newInstance()
            // Names are compared as written, prefix included, so a prefixed element such as
            // "atom:link" is not treated as "link".
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))
            var event = parser.eventType
            var inItem = false
            var title = ""
            var link = ""
            var pub = ""
            var tag = ""
            while (event != XmlPullParser.END_DOCUMENT && out.size < limit) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name?.lowercase() ?: ""
                        // Opening an item or entry clears the fields so nothing carries over from
                        // the previous one.
                        if (tag == "item" || tag == "entry") {
                            inItem = true
                            title = ""; link = ""; pub = ""
                        } else if (inItem && tag == "link") {
                            // Atom links carry the URL in href. When present it takes precedence,
                            // because the TEXT branch fills link only while it is blank. With
                            // several link elements, the last non-blank href is kept.
                            val href = parser.getAttributeValue(null, "href")
                            if (!href.isNullOrBlank()) link = href.trim()
                        }
                    }
                    XmlPullParser.TEXT -> if (inItem) {
                        // next() reports CDATA sections and entity references as TEXT, so a
                        // CDATA-wrapped title arrives here unwrapped. Whitespace-only text trims
                        // to empty and is skipped.
                        val t = parser.text?.trim().orEmpty()
                        // Tags are matched lowercased: RSS pubDate plus Atom updated and
                        // published. If an entry has both of the Atom tags, whichever comes later
                        // in the document wins.
                        if (t.isNotEmpty()) when (tag) {
                            "title" -> title = t
                            "link" -> if (link.isBlank()) link = t
                            "pubdate", "updated", "published" -> pub = t
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val end = parser.name?.lowercase() ?: ""
                        // Items without a title are dropped. A missing link stays empty, and the
                        // date is cut to its first 32 characters.
                        if ((end == "item" || end == "entry") && inItem) {
                            if (title.isNotBlank()) {
                                out.add(FeedItem(title, link, sourceName, pub.take(32)))
                            }
                            inItem = false
                        }
                        // Clearing tag on every end tag stops whitespace or text that follows a
                        // closing element from being assigned to it.
                        tag = ""
                    }
                }
                event = parser.next()
            }
        } catch (_: Exception) {
            // fallback regex
            out.clear()
            val re = Regex("<item>[\\s\\S]*?<title>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</title>[\\s\\S]*?<link>(.*?)</link>", RegexOption.IGNORE_CASE)
            for (m in re.findAll(xml)) {
                if (out.size >= limit) break
                val t = m.groupValues[1].trim()
                val l = m.groupValues.getOrNull(2)?.trim().orEmpty()
                if (t.isNotBlank()) out.add(FeedItem(t, l, sourceName))
            }
        }
        return out
    }

    /**
     * Reads back what saveDiskCache wrote: blocks separated by "\n---\n", each holding title, link
     * and source on separate lines. Blocks with fewer than two lines are skipped, and a missing
     * third line falls back to the source id. Returns null when nothing is stored for this id.
     */
    private fun diskCache(ctx: Context, id: String): List<FeedItem>? {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("c_$id", null) ?: return null
        return try {
            raw.split("\n---\n").mapNotNull { block ->
                val lines = block.lines()
                // Example: the block "Title\nL\nName" becomes an item with title Title, link L and
                // source Name, and no date.
                if (lines.size < 2) null else FeedItem(lines[0], lines.getOrNull(1).orEmpty(), lines.getOrNull(2) ?: id)
            }
        } catch (_: Exception) { null }
    }

    private fun saveDiskCache(ctx: Context, id: String, items: List<FeedItem>) {
        // Stores at most 20 items as title, link and source lines, with blocks joined by
        // "\n---\n"; dates are not kept.
        val raw = items.take(20).joinToString("\n---\n") { "${it.title}\n${it.link}\n${it.source}" }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this call does not wait on storage.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("c_$id", raw).apply()
    }
}
