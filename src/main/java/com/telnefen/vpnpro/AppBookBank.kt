/*
 * Holds a fixed, in-memory set of help chapters, each with Persian and English text, and offers
 * two ways to read it: the whole list, or the part that matches a free-text query. The list is
 * built once, when the object is first used, and the code never changes it afterwards. all() hands
 * back that same list. find() either hands it back too or returns a filtered copy that keeps the
 * original order. Matching lowercases the query and the English fields but compares the Persian
 * fields exactly as they are written.
 */
package com.telnefen.vpnpro

object AppBookBank {

    /**
     * The entry order here is the order that all() returns and that find() keeps. Ids are matched
     * without lowercasing, so an id containing capitals could never match a lowercased query by id
     * alone. The Latin words inside the bodyFa fields, such as "Gaming" or "CMD", are not
     * lowercased either, so a query only reaches them through the English fields.
     */
    val CHAPTERS: List<AppBookChapter> = listOf(
        AppBookChapter(
            id = "vpn_modes",
            titleFa = "مودهای VPN",
            titleEn = "VPN modes",
            bodyFa = "Free · Gaming · Download · Emergency Shield.\nگیمینگ = پینگ پایین‌تر، دانلود = پهنای باند، سپر = ضدبلاک سنگین.\nهر مود آخرین گیتِ خوبش را یادش می‌ماند.",
            bodyEn = "Free · Gaming · Download · Emergency Shield.\nGaming = lower ping, Download = throughput, Shield = heavy bypass.\nEach mode remembers its last good gate.",
            icon = "🛡️"
        ),
        AppBookChapter(
            id = "split",
            titleFa = "اسپلیت تانل",
            titleEn = "Split tunnel",
            bodyFa = "اپ‌های بانکی/ایرانی را از تانل خارج کن تا اسنپ و بانک نترکد.\nSettings → Split Tunnel · پریست ایرانی پیش‌فرض است.",
            bodyEn = "Keep Iranian banking/ride apps off the tunnel so they don’t break.\nSettings → Split Tunnel · Iranian preset is default.",
            icon = "🔀"
        ),
        AppBookChapter(
            id = "cmd",
            titleFa = "ترمینال CMD",
            titleEn = "CMD terminal",
            bodyFa = "پایین هوم یک شِل کوچک است: ping all · test engine · rotate · my ip · speed test · gates refresh.\nsecrets | codes | phone → کدهای مخفی گوشی.\nbook → همین کتاب.",
            bodyEn = "Home bottom shell: ping all · test engine · rotate · my ip · speed test · gates refresh.\nsecrets | codes | phone → phone secret codes.\nbook → this book.",
            icon = "💻"
        ),
        AppBookChapter(
            id = "pulse",
            titleFa = "پالس و چارت",
            titleEn = "Pulse & charts",
            bodyFa = "Pulse حدود ۲۰ ترند FA+EN روز را نشان می‌دهد.\nCharts Hub: Apple / Shazam / Spotify + ژانر DJ/Pop/Dance.\nپخش مستقیم از چارت ممکن است.",
            bodyEn = "Pulse shows ~20 FA+EN daily trends.\nCharts Hub: Apple / Shazam / Spotify + DJ/Pop/Dance filters.\nPlay straight from charts.",
            icon = "📈"
        ),
        AppBookChapter(
            id = "player",
            titleFa = "پلیر",
            titleEn = "Player",
            bodyFa = "Paste stream / HLS / DASH را می‌فهمد.\nلایو تی‌وی ماهواره‌ای، رادیو، دانلود، ویژوالایزر.\nلوگوی NERD بالای ویدیوست.",
            bodyEn = "Understands paste stream / HLS / DASH.\nLive satellite TV, radio, downloads, visualizer.\nNERD mark sits above video.",
            icon = "▶️"
        ),
        AppBookChapter(
            id = "dict",
            titleFa = "دیکشنری",
            titleEn = "Dictionary",
            bodyFa = "پک آفلاین ~۳۰۸ هزار واژه.\nاول‌بار لود سنگین است؛ صبر کن تا Ready شود.\nجستجو FA/EN دوطرفه.",
            bodyEn = "Offline pack ~308k words.\nFirst load is heavy — wait until Ready.\nFA/EN lookup both ways.",
            icon = "📖"
        ),
        AppBookChapter(
            id = "notif",
            titleFa = "نوتیف‌ها",
            titleEn = "Notifications",
            bodyFa = "Quiet / Normal / High / Off + شب‌ساکت.\nکانال اضطراری زلزله/سیل جداست.\nموضوعات: اخبار، دانستنی، حیوانات، UFO/آسمان، نکته اپ…",
            bodyEn = "Quiet / Normal / High / Off + night silent.\nEmergency quake/flood channel is separate.\nTopics: news, DYK, animals, UFO/sky, app tips…",
            icon = "🔔"
        ),
        AppBookChapter(
            id = "rewards",
            titleFa = "استریک و جایزه",
            titleEn = "Streak & rewards",
            bodyFa = "هر روز اولین باز شدن = استریک + XP.\nDaily task واقعی (بدون تقلب CMD).\nآنلاک دستاورد وسط صفحه با افکت می‌آید.",
            bodyEn = "First open each day = streak + XP.\nReal daily tasks (no CMD forge).\nAchievement unlocks pop center-screen with effect.",
            icon = "🏆"
        ),
        AppBookChapter(
            id = "green",
            titleFa = "پروکسی سبز",
            titleEn = "Green proxy",
            bodyFa = "موتور green گیت‌های تمیز را نگه می‌دارد و ترجیح می‌دهد.\ntest engine می‌تواند سلامت را چک و تا حدی heal کند.",
            bodyEn = "Green engine keeps clean gates preferred.\ntest engine can health-check and partly heal.",
            icon = "🟢"
        ),
        AppBookChapter(
            id = "search",
            titleFa = "جستجو و یوتیوب",
            titleEn = "Search & YouTube",
            bodyFa = "Search مدیا + پورتال‌های ایرانی MP3.\nیوتیوب از چند مسیر resolve می‌شود (Piped / Innertube).\nاگر یکی مرد، بعدی را می‌زند.",
            bodyEn = "Media search + Iranian MP3 portals.\nYouTube resolves via Piped / Innertube paths.\nIf one dies, the next tries.",
            icon = "🔎"
        ),
        AppBookChapter(
            id = "tv",
            titleFa = "ماهواره / لایو",
            titleEn = "Satellite / live",
            bodyFa = "پک کارتون · Discovery · NatGeo · انیمه · فیلم.\naltUrl برای failover روی کانال‌های مهم.",
            bodyEn = "Cartoon · Discovery · NatGeo · anime · movie pack.\naltUrl failover on important channels.",
            icon = "📡"
        ),
        AppBookChapter(
            id = "secret_corner",
            titleFa = "گوشهٔ مخفی",
            titleEn = "Secret corner",
            bodyFa = "بعضی گیفت‌ها فقط با عبارت مخفی ترمینال باز می‌شوند — عمداً اینجا نوشته نمی‌شوند.\nPhone secrets و همین Book از CMD در دسترس‌اند.\nعزت نفس اپ: تمیزی > شلوغی.",
            bodyEn = "Some gifts unlock only via hidden terminal phrases — deliberately not listed here.\nPhone secrets + this Book are reachable from CMD.\nApp pride: clean > clutter.",
            icon = "👽"
        )
    )

    /**
     * Returns the CHAPTERS list itself rather than a copy, so callers share the one read-only
     * instance.
     */
    fun all(): List<AppBookChapter> = CHAPTERS

    /**
     * Filters the chapters by substring match on the normalized query. For example, "cmd" matches
     * the "cmd" chapter by its id, and also matches "rewards" and "secret_corner" through their
     * English bodies ("no CMD forge", "reachable from CMD"). Those three come back in that order.
     */
    fun find(q: String): List<AppBookChapter> {
        // Trimming stops stray spaces from blocking matches. Kotlin's lowercase() is
        // locale-invariant, so the result does not depend on the device language.
        val n = q.trim().lowercase()
        // An empty or whitespace-only query returns the full list, the same instance that all()
        // gives, instead of an empty result.
        if (n.isBlank()) return CHAPTERS
        // A chapter is kept if any one of its five text fields contains the query; icon is never
        // searched. If nothing matches, the result is an empty list.
        return CHAPTERS.filter { ch ->
            ch.id.contains(n) ||
                ch.titleEn.lowercase().contains(n) ||
                ch.titleFa.contains(n) ||
                ch.bodyEn.lowercase().contains(n) ||
                ch.bodyFa.contains(n)
        }
    }
}
