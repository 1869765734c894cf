/*
 * Supplies a fixed, bilingual list of game recommendations grouped into tiers and lets callers
 * read it one tier at a time. The list is built once, when the object is first used, and nothing
 * in it can be changed afterwards. A caller usually asks tiers() for the distinct tier labels,
 * then passes the Persian label from one of those pairs to byTier() to get that tier's picks.
 * Since both functions only read the shared list, they can be called in any order.
 */
package com.telnefen.vpnpro

object GamePicksEngine {

    /**
     * Entry order matters because both tiers() and byTier() keep it: the entries sit in blocks of
     * three Week, three Month, four Free and four Paid, so moving an entry changes the order
     * callers display. The Stardew Valley store link appears twice, under Free and under Paid with
     * different icons, so neither playUrl nor nameEn can serve as a unique key.
     */
    val PICKS: List<GamePick> = listOf(
        GamePick(
            tierFa = "بهترین هفته", tierEn = "Week",
            nameFa = "Genshin Impact", nameEn = "Genshin Impact",
            whyFa = "دنیای باز و رویداد هفتگی", whyEn = "Open world + weekly events",
            playUrl = "https://play.google.com/store/apps/details?id=com.miHoYo.GenshinImpact",
            icon = "🌀",
        ),
        GamePick(
            tierFa = "بهترین هفته", tierEn = "Week",
            nameFa = "Call of Duty Mobile", nameEn = "COD Mobile",
            whyFa = "شوتر رقابتی و سیزن‌پاس", whyEn = "Competitive shooter + seasons",
            playUrl = "https://play.google.com/store/apps/details?id=com.activision.callofduty.shooter",
            icon = "🔫",
        ),
        GamePick(
            tierFa = "بهترین هفته", tierEn = "Week",
            nameFa = "Clash Royale", nameEn = "Clash Royale",
            whyFa = "نبرد کوتاه کارت‌محور", whyEn = "Fast card battles",
            playUrl = "https://play.google.com/store/apps/details?id=com.supercell.clashroyale",
            icon = "👑",
        ),
        GamePick(
            tierFa = "بهترین ماه", tierEn = "Month",
            nameFa = "Honkai: Star Rail", nameEn = "Honkai Star Rail",
            whyFa = "RPG نوبتی با داستان قوی", whyEn = "Turn-based RPG, strong story",
            playUrl = "https://play.google.com/store/apps/details?id=com.HoYoverse.hkrpgoversea",
            icon = "🚂",
        ),
        GamePick(
            tierFa = "بهترین ماه", tierEn = "Month",
            nameFa = "PUBG Mobile", nameEn = "PUBG Mobile",
            whyFa = "بتل‌رویال کلاسیک موبایل", whyEn = "Classic mobile battle royale",
            playUrl = "https://play.google.com/store/apps/details?id=com.tencent.ig",
            icon = "🪂",
        ),
        GamePick(
            tierFa = "بهترین ماه", tierEn = "Month",
            nameFa = "Minecraft", nameEn = "Minecraft",
            whyFa = "ساخت و بقا — همیشه ترند", whyEn = "Build & survive — evergreen",
            playUrl = "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe",
            icon = "⛏",
        ),
        GamePick(
            tierFa = "رایگان برتر", tierEn = "Free",
            nameFa = "Stardew Valley", nameEn = "Stardew Valley",
            whyFa = "مزرعه و آرامش (خرید یک‌باره گاهی تخفیف)", whyEn = "Chill farm life (paid on store)",
            playUrl = "https://play.google.com/store/apps/details?id=com.chucklefish.stardewvalley",
            icon = "🌾",
        ),
        GamePick(
            tierFa = "رایگان برتر", tierEn = "Free",
            nameFa = "Brawl Stars", nameEn = "Brawl Stars",
            whyFa = "نبرد ۳ دقیقه‌ای رایگان", whyEn = "Free 3-minute brawls",
            playUrl = "https://play.google.com/store/apps/details?id=com.supercell.brawlstars",
            icon = "⭐",
        ),
        GamePick(
            tierFa = "رایگان برتر", tierEn = "Free",
            nameFa = "Roblox", nameEn = "Roblox",
            whyFa = "میلیون‌ها تجربه ساخته کاربر", whyEn = "Millions of user experiences",
            playUrl = "https://play.google.com/store/apps/details?id=com.roblox.client",
            icon = "🧱",
        ),
        GamePick(
            tierFa = "رایگان برتر", tierEn = "Free",
            nameFa = "League of Legends: Wild Rift", nameEn = "Wild Rift",
            whyFa = "MOBA سریع موبایل", whyEn = "Fast mobile MOBA",
            playUrl = "https://play.google.com/store/apps/details?id=com.riotgames.league.wildrift",
            icon = "⚔",
        ),
        GamePick(
            tierFa = "پولی برتر", tierEn = "Paid",
            nameFa = "Dead Cells", nameEn = "Dead Cells",
            whyFa = "روگ‌لایک اکشن درجه یک", whyEn = "Top-tier action roguelike",
            playUrl = "https://play.google.com/store/apps/details?id=com.playdigious.deadcells.mobile",
            icon = "💀",
        ),
        GamePick(
            tierFa = "پولی برتر", tierEn = "Paid",
            nameFa = "Monument Valley 2", nameEn = "Monument Valley 2",
            whyFa = "پازل هنری و آرامش‌بخش", whyEn = "Artistic relaxing puzzles",
            playUrl = "https://play.google.com/store/apps/details?id=com.ustwo.monumentvalley2",
            icon = "🏛",
        ),
        GamePick(
            tierFa = "پولی برتر", tierEn = "Paid",
            nameFa = "Grid Autosport", nameEn = "Grid Autosport",
            whyFa = "مسابقه شبیه‌سازی واقعی", whyEn = "Serious racing sim",
            playUrl = "https://play.google.com/store/apps/details?id=united.fingersoft.gridautosport",
            icon = "🏎",
        ),
        GamePick(
            tierFa = "پولی برتر", tierEn = "Paid",
            nameFa = "Stardew Valley", nameEn = "Stardew Valley",
            whyFa = "خرید یک‌باره — بدون فشار پرداخت درون‌برنامه‌ای اجباری", whyEn = "One-time purchase — no forced IAP grind",
            playUrl = "https://play.google.com/store/apps/details?id=com.chucklefish.stardewvalley",
            icon = "🌻",
        ),
    )

    /**
     * Builds a Persian and English tier pair for each pick, then distinctBy on the Persian label
     * keeps only the first pair seen for each label. The 14 picks therefore collapse to four pairs
     * in first-appearance order: Week, Month, Free, Paid. If a later pick carried the same Persian
     * label with a different English one, that English text would be dropped without any error.
     */
    fun tiers(): List<Pair<String, String>> =
        PICKS.map { it.tierFa to it.tierEn }.distinctBy { it.first }

    /**
     * Linear scan with exact string equality on the Persian label, returning matches in list
     * order, so pass the first value of a pair from tiers(). For the Free label it yields four
     * picks, with Stardew Valley first. An unknown label, or an English one, yields an empty list
     * rather than an error.
     */
    fun byTier(tierFa: String): List<GamePick> =
        PICKS.filter { it.tierFa == tierFa }
}
