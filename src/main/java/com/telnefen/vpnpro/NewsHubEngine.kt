package com.telnefen.vpnpro

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * News for the alert worker, the Discover hub and the console: live categories over
 * DiscoverFeedEngine's RSS sources, a few curated tech/game cards and the daily hack tip, world
 * headlines and the current weather.
 */
object NewsHubEngine {

    /** Delivers FetchWeatherTask and FetchEarthquakesTask results on the main looper. */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Iran papers when important news is on, world papers when world news is on, each tagged with
     * category "Iran" or "World" and sharing the n items.
     */
    fun livePaper(ctx: Context, n: Int): List<NewsItem> {
        val cats = listOfNotNull(
            ("iran" to "Iran").takeIf { NotificationPrefs.isNewsImportant(ctx) },
            ("world" to "World").takeIf { NotificationPrefs.isWorldNews(ctx) },
        )
        if (cats.isEmpty()) return emptyList()
        val each = (n / cats.size).coerceAtLeast(1)
        return cats.flatMap { (cat, label) -> live(ctx, cat, each, label, if (cat == "iran") "📰" else "🌍") }
    }

    fun liveDisaster(ctx: Context, n: Int) = live(ctx, "disaster", n, "disaster", "🚨", "high")
    fun liveGame(ctx: Context, n: Int) = live(ctx, "game", n, "game", "🎮")
    fun liveConsole(ctx: Context, n: Int) = live(ctx, "console", n, "console", "🕹️")
    fun liveTech(ctx: Context, n: Int) = live(ctx, "tech", n, "tech", "💻")
    fun liveSports(ctx: Context, n: Int) = live(ctx, "sports", n, "sports", "⚽")
    fun liveWrestling(ctx: Context, n: Int) = live(ctx, "wrestling", n, "wrestling", "🤼")
    fun liveAparat(ctx: Context, n: Int) = live(ctx, "aparat", n, "aparat", "📺")
    fun liveLife(ctx: Context, n: Int) = live(ctx, "life", n, "life", "🏠")
    fun liveHack(ctx: Context, n: Int) = live(ctx, "hack", n, "hack", "💡")
    fun liveSecurity(ctx: Context, n: Int) = live(ctx, "security", n, "security", "🛡️")
    fun liveScience(ctx: Context, n: Int) = live(ctx, "science", n, "science", "🔬")

    /** Blocking: the feed titles stay as published, so both title fields hold the same text. */
    private fun live(
        ctx: Context,
        feedCategory: String,
        n: Int,
        category: String,
        icon: String,
        importance: String = "normal",
    ): List<NewsItem> =
        DiscoverFeedEngine.fetchCategoryBlocking(ctx, feedCategory, n).map { it.toNews(category, icon, importance) }

    private fun FeedItem.toNews(category: String, icon: String, importance: String = "normal") =
        NewsItem(title, title, source, source, category, importance, icon, published, link)

    /** Blocking, without a context: every world source in order until n headlines are in. */
    fun fetchWorldHeadlines(n: Int): List<NewsItem> {
        val out = ArrayList<NewsItem>()
        for (src in DiscoverFeedEngine.sourcesFor("world")) {
            if (out.size >= n) break
            DiscoverFeedEngine.fetchUrlBlocking(src.rssUrl, src.nameEn, n - out.size)
                .mapTo(out) { it.toNews("World", "🌍") }
        }
        return out.distinctBy { it.url.ifBlank { it.titleEn } }.take(n)
    }

    /** Blocking open-meteo request, through FetchWeatherTask's; null when it fails. The defaults are Tehran's. */
    fun fetchWeatherNow(lat: Double = 35.6892, lon: Double = 51.389, city: String = "Tehran"): WeatherSnapshot? =
        try {
            FetchWeatherTask.fetch(lat, lon, city)
        } catch (_: Exception) {
            null
        }

    /** WMO weather code → (Farsi, English). */
    fun weatherDesc(code: Int): Pair<String, String> = when (code) {
        0 -> "آفتابی / صاف" to "Clear sky"
        1, 2 -> "نیمه ابری" to "Partly cloudy"
        3 -> "ابری" to "Overcast"
        45, 48 -> "مه" to "Fog"
        51, 53, 55, 56, 57 -> "نم‌نم باران" to "Drizzle"
        61, 63, 65, 66, 67 -> "بارانی" to "Rain"
        71, 73, 75, 77 -> "برفی" to "Snow"
        80, 81, 82 -> "رگبار" to "Rain showers"
        85, 86 -> "بارش برف" to "Snow showers"
        95, 96, 99 -> "رعد و برق" to "Thunderstorm"
        else -> "نامشخص" to "Unknown"
    }

    /** Curated tech cards; no url, so the hub opens them as a detail dialog. */
    fun techNews(): List<NewsItem> = listOf(
        NewsItem("پسکی جای رمز عبور", "Passkeys replace passwords",
            "پسکی با اثرانگشت یا قفل گوشی وارد می‌شود و رمزی برای لو رفتن ندارد. گوگل، اپل و مایکروسافت از آن پشتیبانی می‌کنند.",
            "A passkey signs in with your fingerprint or screen lock and has no password to leak. Google, Apple and Microsoft support it.",
            "Security", "normal", "🔑", "curated"),
        NewsItem("USB-C همه‌جا", "USB-C everywhere",
            "شارژر یکسان برای گوشی، لپ‌تاپ و هدفون؛ کابل‌ها در سرعت داده و توان شارژ فرق دارند.",
            "One charger for phone, laptop and earbuds; cables still differ in data speed and charging power.",
            "Hardware", "normal", "🔌", "curated"),
        NewsItem("Wi‑Fi 7", "Wi‑Fi 7",
            "کانال ۳۲۰ مگاهرتزی و اتصال چندلینکی: پینگ کمتر برای گیم و تماس تصویری.",
            "320 MHz channels and multi-link operation: lower latency for games and video calls.",
            "Network", "normal", "📶", "curated"),
        NewsItem("هوش مصنوعی روی گوشی", "On-device AI",
            "مدل‌های کوچک روی خود گوشی اجرا می‌شوند؛ ترجمه و خلاصه بدون فرستادن داده به سرور.",
            "Small models run on the phone itself; translation and summaries without sending data to a server.",
            "AI", "normal", "🤖", "curated"),
    )

    /** Curated game cards; no url, so the hub opens them as a detail dialog. */
    fun gameNews(): List<NewsItem> = listOf(
        NewsItem("کراس‌پلی", "Cross-play",
            "بازی مشترک بین کنسول، PC و موبایل در بسیاری از بازی‌های آنلاین ممکن است؛ در تنظیمات بازی روشنش کن.",
            "Many online games let console, PC and mobile players meet; switch it on in the game settings.",
            "Online", "normal", "🌐", "curated"),
        NewsItem("کنسول‌های دستی PC", "Handheld gaming PCs",
            "دستگاه‌های دستی با پردازنده PC کتابخانه بازی‌های کامپیوتر را همراهت می‌آورند.",
            "Handhelds with PC chips carry your computer game library on the go.",
            "Hardware", "normal", "🕹️", "curated"),
        NewsItem("بازی‌های مستقل", "Indie games",
            "تیم‌های کوچک با ایده‌های تازه؛ بسیاری از بهترین بازی‌های سال‌های اخیر مستقل بوده‌اند.",
            "Small teams with fresh ideas; many of recent years' best games were indie.",
            "Indie", "normal", "✨", "curated"),
        NewsItem("پینگ و گیم", "Ping and gaming",
            "برای بازی آنلاین سرور نزدیک‌تر و پینگ پایین از پهنای باند زیاد مهم‌تر است.",
            "For online play a nearby server and low ping matter more than raw bandwidth.",
            "Network", "normal", "⚡", "curated"),
    )

    private val HACK_TIPS = listOf(
        NewsItem("قفل سیم‌کارت", "SIM lock",
            "برای سیم‌کارت PIN بگذار تا اگر گوشی دزدیده شد، کسی پیامک تأیید تو را نگیرد.",
            "Set a SIM PIN so a thief cannot receive your verification texts.",
            "hack", "normal", "💡", "daily"),
        NewsItem("وای‌فای عمومی", "Public Wi‑Fi",
            "روی وای‌فای عمومی فقط سایت‌های HTTPS باز کن و VPN را روشن نگه دار.",
            "On public Wi‑Fi open only HTTPS sites and keep the VPN on.",
            "hack", "normal", "💡", "daily"),
        NewsItem("دسترسی اپ‌ها", "App permissions",
            "هر ماه دسترسی میکروفون، دوربین و مکان اپ‌ها را مرور کن و اضافه‌ها را بردار.",
            "Review microphone, camera and location access monthly and revoke what is not needed.",
            "hack", "normal", "💡", "daily"),
        NewsItem("بکاپ دو‌جایی", "Two-place backup",
            "عکس‌ها و فایل‌های مهم را در دو جای جدا نگه دار: یک حافظه و یک فضای ابری.",
            "Keep important photos and files in two separate places: a drive and a cloud.",
            "hack", "normal", "💡", "daily"),
        NewsItem("لینک ناشناس", "Unknown links",
            "پیش از زدن لینک، آدرس کامل را نگاه کن؛ یک حرف جابه‌جا نشانهٔ فیشینگ است.",
            "Read the full address before tapping a link; one swapped letter is a phishing sign.",
            "hack", "normal", "💡", "daily"),
    )

    /** One tip a day, rolling at UTC midnight. */
    fun dailyHackTip(): NewsItem =
        HACK_TIPS[((System.currentTimeMillis() / 86_400_000L) % HACK_TIPS.size).toInt()]
}
