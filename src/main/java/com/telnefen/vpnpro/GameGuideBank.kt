/*
 * Holds a fixed, in-memory catalogue of game quick guides and a search over it. Each guide carries
 * bilingual titles, a platform label, a keyword string and two parallel tip lists, one in Persian
 * and one in English. search trims and lowercases the query, then either hands back the whole
 * GUIDES list for blank or generic queries or filters it by substring matches against the id, both
 * titles, the platform and the keywords. Nothing is changed after the list is built, and as a
 * Kotlin object it is created once, on first access.
 */
package com.telnefen.vpnpro

/**
 * Static "how to play" quick guides for popular games, with setup and
 * connection tips. Fully offline.
 */
object GameGuideBank {

    /**
     * Eight guides, and their order here is the order search returns, because filter keeps list
     * order. In every entry the two lists hold five tips each and run in step, so tip n in the
     * Persian list says the same thing as tip n in the English list. Any edit should keep both
     * lists the same length and in the same order. The keyword string mixes Latin and Persian
     * words separated by spaces, so a query typed in either script can reach the guide.
     */
    val GUIDES = listOf(
        GameGuide("pubg", "پابجی موبایل — شروع تمیز", "PUBG Mobile — clean start", "Mobile",
            "pubg battlegrounds موبایل",
            listOf(
                "تنظیمات → گرافیک: Smooth + Extreme اگر گوشی داغ می‌شود، Balanced بگذار.",
                "حساسیتGyro را کم شروع کن؛ بعد از ۱۰ بازی بالا ببر.",
                "در NERD_V حالت Gaming VIP را بزن، بعد «بهترین سرور VIP».",
                "Split Tunnel: بانک و اسنپ را از VPN خارج کن تا پینگ بازی خراب نشود.",
                "قبل از رنک، تمرین TPP در map خلوت (Training) برای recoil.",
            ),
            listOf(
                "Settings → Graphics: Smooth+Extreme, or Balanced if the phone overheats.",
                "Start gyro low; raise after ~10 matches.",
                "In NERD_V use Gaming VIP, then Best VIP server.",
                "Split-tunnel banks/Snapp off VPN so game ping stays clean.",
                "Warm up recoil in Training before ranked.",
            )),

        GameGuide("codm", "کالاف دیوتی موبایل", "Call of Duty Mobile", "Mobile",
            "cod call of duty کالاف",
            listOf(
                "حالت Multiplayer را با HUD ساده شروع کن (۴ دکمه شلیک کافی است).",
                "در تنظیمات شبکه، سرور نزدیک (خاورمیانه) را ترجیح بده.",
                "Gaming VIP + بهترین سرور VIP در NERD_V قبل از مچ.",
                "لوداوت اول: اسلحه پایدار (مثل M4) نه اسنایپ.",
                "رتبه را بعد از آنلاک Perk های اصلی شروع کن.",
            ),
            listOf(
                "Start MP with a simple HUD (four fire buttons is enough).",
                "Prefer a nearby (Middle East) game server.",
                "Gaming VIP + Best VIP server in NERD_V before queue.",
                "First loadout: a stable AR (M4-class), not sniper.",
                "Rank after you unlock core perks.",
            )),

        GameGuide("freefire", "فری فایر", "Free Fire", "Mobile",
            "free fire فری فایر",
            listOf(
                "گرافیک Low برای فریم پایدار روی گوشی متوسط.",
                "شخصیت با مهارت دفاعی برای شروع (نه فقط اسکین).",
                "VPN گیمینگ را قبل از ورود به لابی روشن کن.",
                "لندینگ شلوغ را تا وقتی aim ثابت نشده انتخاب نکن.",
                "صدا را بالا نگه دار — قدم دشمن مهم‌تر از اسکین است.",
            ),
            listOf(
                "Use Low graphics for stable FPS on mid phones.",
                "Pick a defensive skill character first, not just a skin.",
                "Turn Gaming VPN on before the lobby.",
                "Avoid hot drops until aim is stable.",
                "Keep SFX up — footsteps beat cosmetics.",
            )),

        GameGuide("minecraft", "ماینکرفت — اول امن بساز", "Minecraft — first safe base", "Java/Bedrock",
            "minecraft ماینکرفت",
            listOf(
                "روز اول: چوب → میز کار → بیل/تبر → خانه ۱×۲ زیر زمین.",
                "قبل از غروب تخت و در بگذار.",
                "غذا: گندم/حیوان؛ گرسنگی را خالی نگذار.",
                "معدن: پله بزن نه چاه عمودی.",
                "اگر سرور آنلاین است Gaming VIP کمک پینگ می‌کند.",
            ),
            listOf(
                "Day 1: wood → crafting table → tools → a 1×2 dirt shelter.",
                "Place a bed and a door before night.",
                "Keep food up — don't starve exploring.",
                "Mine with stairs, never a straight vertical shaft.",
                "Online servers: Gaming VIP helps ping.",
            )),

        GameGuide("gta", "GTA Online / GTA موبایل — شروع", "GTA Online / GTA mobile — start", "Console/PC/Mobile",
            "gta grand theft",
            listOf(
                "اول مأموریت‌های داستانی کوتاه برای پول اولیه.",
                "از خرید گران قبل از آپارتمان ارزان خودداری کن.",
                "اگر روی کنسول/PC انلاین بازی می‌کنی، Download VIP برای آپدیت حجیم.",
                "VPN را فقط اگر سرور ریجن قفل است روشن کن.",
                "با دوست وارد جلسه شو تا گریفر کمتر باشد.",
            ),
            listOf(
                "Do short story jobs first for starter cash.",
                "Don't buy expensive cars before a cheap apartment.",
                "Huge updates: Download VIP in NERD_V.",
                "Use VPN only if the region is locked.",
                "Join a friend's session to reduce griefing.",
            )),

        GameGuide("fifa", "فیفا / EA FC", "FIFA / EA FC", "Console/PC",
            "fifa ea fc ultimate",
            listOf(
                "در تنظیمات کنترلر، Auto Switching را Manual+Air balls بگذار.",
                "تمرین Skill Games قبل از Ultimate Team.",
                "پینگ: Gaming VIP نزدیک اروپا (ترکیه/آلمان).",
                "ترکیب اول را ارزان و شیمی‌دار بساز، نه آیکون گرون.",
                "اگر پک باز می‌کنی، اتصال پایدار مهم‌تر از VPN دور است.",
            ),
            listOf(
                "Controller: Manual switching + air balls.",
                "Do Skill Games before Weekend League.",
                "Ping: Gaming VIP near EU (TR/DE).",
                "First squad: cheap chemistry, not icons.",
                "Pack opening needs a stable path more than a far VPN.",
            )),

        GameGuide("clash", "کلش آف کلنز", "Clash of Clans", "Mobile",
            "clash clans کلش",
            listOf(
                "سازندگان را همیشه مشغول نگه دار.",
                "دیوار را دسته‌ای ارتقا بده نه تک‌تک.",
                "قبل از وار، کلن با هم‌لول انتخاب کن.",
                "آپدیت حجیم: Download VIP.",
                "حمله و دفاع را با هم جلو ببر، نه فقط دیوار.",
            ),
            listOf(
                "Keep every builder busy.",
                "Upgrade walls in batches.",
                "War with a similar-TH clan.",
                "Big updates: Download VIP.",
                "Push offense and defenses together.",
            )),

        GameGuide("ps5", "کنسول پلی‌استیشن — بازی جدید", "PlayStation — new release", "PS4/PS5",
            "playstation ps5 ps4 کنسول",
            listOf(
                "قبل از پیش‌خرید، حجم آپدیت روز اول را چک کن.",
                "در NERD_V تب Discover → کنسول را برای خبر انتشار باز کن.",
                "دانلود بازی: حالت Download VIP روی گوشی اگر هات‌اسپات می‌دهی.",
                "حساب را دو مرحله‌ای کن (نه اشتراک پسورد).",
                "اگر استور ریجن قفل است، VPN فقط برای استور — بازی آنلاین را لوکال بگذار.",
            ),
            listOf(
                "Check day-one patch size before pre-order.",
                "Open Discover → Console in NERD_V for release news.",
                "If the phone is the hotspot, use Download VIP.",
                "Turn on 2FA — don't share the PSN password.",
                "VPN for store unlock only; keep online play local if you can.",
            )),
    )

    /**
     * Matching is a plain substring test, so short queries cast a wide net and a query that
     * matches nothing gives an empty list rather than an error. For example, "mobile" hits five
     * guides: pubg, codm and clash through platform "Mobile", freefire through both its platform
     * and its English title, and gta through "Console/PC/Mobile". It does not hit minecraft, fifa
     * or ps5. In the generic case the caller receives GUIDES itself rather than a filtered copy.
     */
    fun search(q: String): List<GameGuide> {
        // Trimming first means a query of only spaces becomes empty and so falls into the
        // return-everything case. It also means "PS5 " matches the same guides as "PS5". Kotlin's
        // lowercase() ignores the device locale, so results do not shift between phone languages.
        // Persian letters have no case and pass through unchanged.
        val t = q.trim().lowercase()
        // Empty or generic queries return every guide
        if (t.isEmpty() || t == "guide" || t == "guides" || t == "آموزش" || t == "amozesh") return GUIDES
        // Every field is lowercased at comparison time, which lets the stored text keep its
        // display casing. Any one field matching is enough. For example, "PS5" becomes "ps5",
        // which is found in the id "ps5" and in the lowercased platform "ps4/ps5", but in no other
        // guide, so exactly one result comes back. "Fire" becomes "fire" and matches only the
        // freefire guide, through its id, its English title and its keywords.
        return GUIDES.filter { g ->
            g.id.lowercase().contains(t) ||
            g.titleFa.lowercase().contains(t) ||
            g.titleEn.lowercase().contains(t) ||
            g.platform.lowercase().contains(t) ||
            g.tags.lowercase().contains(t)
        }
    }
}
