/*
 * Holds a fixed, in-memory catalogue of recommended apps, each an AppPick built from a Persian and
 * an English category label, names, short descriptions, a store link and an emoji. A caller first
 * gets the category list from categories() to offer a choice, then passes the chosen Persian label
 * to byCategory() to get that category's entries. Both functions read the same read-only list on
 * every call and cache nothing. The order of PICKS therefore sets the order of both results.
 */
package com.telnefen.vpnpro

/**
 * As a Kotlin object, the catalogue is built once on first access and shared by every caller.
 */
object AppPicksEngine {

    // فهرست اپ‌های پیشنهادی در دسته‌های مختلف
    val PICKS = listOf(
        AppPick("عکاسی", "Photography", "Snapseed", "Snapseed",
            "ویرایش حرفه‌ای عکس رایگان گوگل", "Pro free photo editor by Google",
            "https://play.google.com/store/apps/details?id=com.niksoftware.snapseed", "📷"),

        AppPick("عکاسی", "Photography", "Lightroom", "Lightroom",
            "پرسیت و ادیت پیشرفته موبایل", "Presets & advanced mobile edit",
            "https://play.google.com/store/apps/details?id=com.adobe.lrmobile", "✨"),

        AppPick("عکاسی", "Photography", "Open Camera", "Open Camera",
            "کنترل دستی عالی و رایگان", "Great free manual camera controls",
            "https://play.google.com/store/apps/details?id=net.sourceforge.opencamera", "🎞"),

        AppPick("موسیقی", "Music", "Poweramp", "Poweramp",
            "پلیر قدرتمند با اکولایزر", "Powerful player with EQ",
            "https://play.google.com/store/apps/details?id=com.maxmpz.audioplayer", "🎧"),

        AppPick("موسیقی", "Music", "Spotify", "Spotify",
            "استریم جهانی و پلی‌لیست", "Global streaming & playlists",
            "https://play.google.com/store/apps/details?id=com.spotify.music", "🎵"),

        AppPick("موسیقی", "Music", "YouTube Music", "YouTube Music",
            "موزیک + ویدیو کلیپ", "Music + video clips",
            "https://play.google.com/store/apps/details?id=com.google.android.apps.youtube.music", "▶️"),

        AppPick("بهره‌وری", "Productivity", "Notion", "Notion",
            "یادداشت و پروژه همه‌کاره", "All-in-one notes & projects",
            "https://play.google.com/store/apps/details?id=notion.id", "📝"),

        AppPick("بهره‌وری", "Productivity", "Google Keep", "Google Keep",
            "یادداشت سریع و همگام", "Quick synced notes",
            "https://play.google.com/store/apps/details?id=com.google.android.keep", "📌"),

        AppPick("ویرایش ویدیو", "Video Edit", "CapCut", "CapCut",
            "کات و افکت سریع برای ریلز", "Fast cut & effects for reels",
            "https://play.google.com/store/apps/details?id=com.lemon.lvoverseas", "🎬"),

        AppPick("ویرایش ویدیو", "Video Edit", "VN Video Editor", "VN Video Editor",
            "تایم‌لاین حرفه‌ای رایگان", "Pro free timeline editor",
            "https://play.google.com/store/apps/details?id=com.vlognow.vn", "✂️"),

        AppPick("ابزار سیستم", "System Tools", "Files by Google", "Files by Google",
            "پاکسازی و مدیریت حافظه", "Cleanup & storage manager",
            "https://play.google.com/store/apps/details?id=com.google.android.apps.nbu.files", "🗂"),

        AppPick("ابزار سیستم", "System Tools", "Termux", "Termux",
            "ترمینال لینوکس روی اندروید", "Linux terminal on Android",
            "https://f-droid.org/packages/com.termux/", "💻"),

        AppPick("آموزش", "Learning", "Duolingo", "Duolingo",
            "زبان با گیمیفیکیشن", "Language learning gamified",
            "https://play.google.com/store/apps/details?id=com.duolingo", "🦉"),

        AppPick("آموزش", "Learning", "Khan Academy", "Khan Academy",
            "درس رایگان علمی و ریاضی", "Free science & math lessons",
            "https://play.google.com/store/apps/details?id=org.khanacademy.android", "🎓"),

        AppPick("امنیت", "Security", "Bitwarden", "Bitwarden",
            "مدیر رمز عبور متن‌باز", "Open-source password manager",
            "https://play.google.com/store/apps/details?id=com.x8bit.bitwarden", "🔐"),

        AppPick("نقشه و سفر", "Maps & Travel", "Organic Maps", "Organic Maps",
            "نقشه آفلاین بدون ردیابی سنگین", "Offline maps, lighter tracking",
            "https://play.google.com/store/apps/details?id=app.organicmaps", "🗺"),

        AppPick("کتاب", "Books", "Lithium", "Lithium EPUB Reader",
            "خواندن EPUB سبک و تمیز", "Clean lightweight EPUB reader",
            "https://play.google.com/store/apps/details?id=com.faultexception.reader", "📚"),

        AppPick("طراحی", "Design", "Canva", "Canva",
            "پوستر و استوری سریع", "Fast posters & stories",
            "https://play.google.com/store/apps/details?id=com.canva.editor", "🎨")
    )

    /**
     * Pairs each entry's Persian category label with its English one and keeps only the first pair
     * for each Persian label, in order of first appearance. With the list above, that gives 10
     * pairs, starting with Photography, Music and Productivity. Entries of one category need not
     * sit next to each other, because distinctBy drops later repeats wherever they occur. If two
     * entries shared a Persian label but had different English labels, only the earlier entry's
     * English label would appear.
     */
    fun categories(): List<Pair<String, String>> =
        PICKS.map { it.categoryFa to it.categoryEn }.distinctBy { it.first }

    /**
     * Matches on the exact Persian label, so an English label or any label not in the catalogue
     * yields an empty list rather than an error. Results keep PICKS order; for example, the Music
     * label returns Poweramp, Spotify, then YouTube Music.
     */
    fun byCategory(categoryFa: String): List<AppPick> =
        PICKS.filter { it.categoryFa == categoryFa }
}
