/*
 * Holds a fixed in-memory list of bilingual record facts and picks entries from it by the current
 * date, with no storage or network involved. daily() turns the wall clock into a whole-day count
 * and maps it onto a list position, so every call within the same UTC day returns the same entry
 * and the choice advances by one position each day. dailyList() finds that day's entry again and
 * returns a run of consecutive entries starting from it, wrapping past the end of the list. The
 * list never changes at runtime, so both functions read the same shared data and can be called in
 * any order.
 */
package com.telnefen.vpnpro

/**
 * بانک آفلاین رکوردهای گینس.
 *
 * هر مورد عنوان و متن کوتاه به فارسی و انگلیسی دارد.
 */
object GuinnessBank {

    /**
     * Positional arguments follow the order shown in the data: Persian title, English title,
     * Persian text, English text. The list holds 38 entries, and a day's pick is its day count
     * modulo the list size, so adding, removing or reordering entries changes which entry every
     * date maps to. If two entries ever compared equal, dailyList would start from the first of
     * them because it locates the start with indexOf.
     */
    val RECORDS: List<GuinnessRecord> = listOf(
        GuinnessRecord("اورست", "Everest",
            "بلندترین قله زمین اورست است — حدود ۸٬۸۴۹ متر از سطح دریا.",
            "Earth's highest peak is Everest — about 8,849 m above sea level."),
        GuinnessRecord("ماریانا", "Mariana Trench",
            "عمیق‌ترین نقطه اقیانوس درازگودال ماریانا است — بیش از ۱۰٬۹۰۰ متر.",
            "The deepest ocean point is the Mariana Trench — more than 10,900 m."),
        GuinnessRecord("یوزپلنگ", "Cheetah",
            "یوزپلنگ سریع‌ترین جانور خشکی است — حدود ۱۰۰–۱۲۰ کیلومتر بر ساعت در مسافت کوتاه.",
            "The cheetah is the fastest land animal — about 100–120 km/h in short bursts."),
        GuinnessRecord("نهنگ آبی", "Blue whale",
            "نهنگ آبی بزرگ‌ترین جانور شناخته‌شده تاریخ زمین است.",
            "The blue whale is the largest animal known to have lived on Earth."),
        GuinnessRecord("صحرای قطب جنوب", "Antarctic desert",
            "قطب جنوب از نظر بارش خشک‌ترین بیابان بزرگ زمین است.",
            "Antarctica is Earth's largest desert by precipitation."),
        GuinnessRecord("رود نیل / آمازون", "Nile / Amazon",
            "نیل معمولاً طولانی‌ترین رود حساب می‌شود؛ آمازون پرآب‌ترین است.",
            "The Nile is usually counted longest; the Amazon carries the most water."),
        GuinnessRecord("دریاچه بایکال", "Lake Baikal",
            "بایکال عمیق‌ترین دریاچه آب شیرین جهان است — بیش از ۱٬۶۰۰ متر.",
            "Lake Baikal is the world's deepest freshwater lake — over 1,600 m."),
        GuinnessRecord("برج خلیفه", "Burj Khalifa",
            "برج خلیفه در دبی بلندترین سازه ساخت بشر است — ۸۲۸ متر.",
            "Burj Khalifa in Dubai is the tallest man-made structure — 828 m."),
        GuinnessRecord("قطار مگلو شانگهای", "Shanghai Maglev",
            "مگلوی شانگهای از سریع‌ترین قطارهای تجاری جهان است — حدود ۴۳۰ کیلومتر بر ساعت.",
            "Shanghai Maglev is among the fastest commercial trains — about 430 km/h."),
        GuinnessRecord("پیرترین درختان", "Oldest trees",
            "برخی کاج‌های براستل‌کون بیش از ۴٬۰۰۰ سال عمر دارند.",
            "Some bristlecone pines are more than 4,000 years old."),
        GuinnessRecord("سریع‌ترین پرنده", "Peregrine falcon",
            "شاهین بحری در شیرجه می‌تواند بیش از ۳۰۰ کیلومتر بر ساعت برسد.",
            "A peregrine falcon can exceed 300 km/h in a hunting stoop."),
        GuinnessRecord("داغ‌ترین نقطه مسکونی", "Hottest inhabited",
            "دره مرگ و مناطقی از ایران/خلیج از گرم‌ترین نقاط ثبت‌شده زمین‌اند.",
            "Death Valley and parts of Iran/the Gulf are among Earth's hottest recorded spots."),
        GuinnessRecord("سردترین پایگاه", "Vostok Station",
            "ایستگاه وستوک در قطب جنوب یکی از سردترین نقاط اندازه‌گیری‌شده است (زیر −۸۰°C).",
            "Vostok Station in Antarctica is among the coldest measured places (below −80°C)."),
        GuinnessRecord("پرجمعیت‌ترین شهر", "Largest cities",
            "توکیو معمولاً بزرگ‌ترین منطقه شهری جهان از نظر جمعیت است.",
            "Tokyo is usually the world's largest urban area by population."),
        GuinnessRecord("قدیمی‌ترین دانشگاه پیوسته", "Oldest university",
            "دانشگاه قرویین در فاس از قدیمی‌ترین نهادهای آموزشی پیوسته جهان شمرده می‌شود.",
            "Al-Qarawiyyin in Fez is often cited as the oldest continually operating university."),
        GuinnessRecord("بیشترین زبان", "Most spoken",
            "انگلیسی گسترده‌ترین زبان دوم است؛ ماندارین بیشترین گویشور بومی را دارد.",
            "English is the widest second language; Mandarin has the most native speakers."),
        GuinnessRecord("اینترنت زیر دریا", "Subsea cables",
            "بیشتر ترافیک اینترنت جهان از کابل‌های زیردریایی می‌گذرد، نه ماهواره.",
            "Most of the world's internet traffic travels on undersea cables, not satellites."),
        GuinnessRecord("ISS", "ISS speed",
            "ایستگاه فضایی با حدود ۲۸٬۰۰۰ کیلومتر بر ساعت دور زمین می‌چرخد.",
            "The ISS orbits at about 28,000 km/h."),
        GuinnessRecord("الماس", "Hardest gem",
            "الماس سخت‌ترین ماده طبیعی رایج برای خراش است (مقیاس موس ۱۰).",
            "Diamond is the hardest common natural material on the Mohs scale (10)."),
        GuinnessRecord("خورشید", "The Sun",
            "خورشید بیش از ۹۹٪ جرم منظومه شمسی را دارد.",
            "The Sun holds more than 99% of the solar system's mass."),
        GuinnessRecord("فوتبال", "Football crowds",
            "بازی‌های جام جهانی از پربیننده‌ترین رویدادهای زنده تاریخ تلویزیون‌اند.",
            "World Cup matches are among the most-watched live TV events in history."),
        GuinnessRecord("ویکی‌پدیا", "Wikipedia",
            "ویکی‌پدیا بزرگ‌ترین دانشنامه آزاد آنلاین است — صدها زبان.",
            "Wikipedia is the largest free online encyclopedia — hundreds of languages."),
        GuinnessRecord("گیتار", "Most expensive instruments",
            "برخی سازهای استرادیواریوس از گران‌ترین ابزار موسیقی حراج‌شده‌اند.",
            "Some Stradivari instruments are among the costliest musical instruments auctioned."),
        GuinnessRecord("کتاب", "Best-selling book",
            "کتاب مقدس معمولاً پرفروش‌ترین کتاب تاریخ چاپ شمرده می‌شود.",
            "The Bible is usually counted the best-selling printed book in history."),
        GuinnessRecord("صحرا", "Sahara",
            "صحرای بزرگ آفریقا حدود ۹ میلیون کیلومتر مربع وسعت دارد.",
            "The Sahara covers roughly 9 million square kilometres."),
        GuinnessRecord("آبشار آنجل", "Angel Falls",
            "آبشار آنجل در ونزوئلا بلندترین آبشار پیوسته جهان است.",
            "Angel Falls in Venezuela is the world's tallest uninterrupted waterfall."),
        GuinnessRecord("سد سه دره", "Three Gorges Dam",
            "سد سه دره چین از بزرگ‌ترین پروژه‌های برق‌آبی جهان است.",
            "China's Three Gorges Dam is among the world's largest hydroelectric projects."),
        GuinnessRecord("غار سونگ‌دونگ", "Son Doong",
            "غار سونگ‌دونگ در ویتنام از بزرگ‌ترین غارهای شناخته‌شده جهان است.",
            "Son Doong Cave in Vietnam is among the largest known caves on Earth."),
        GuinnessRecord("پل میلاو", "Millau Viaduct",
            "پل میلاو در فرانسه از بلندترین پل‌های جاده‌ای جهان است.",
            "France's Millau Viaduct is among the world's tallest road bridges."),
        GuinnessRecord("سریع‌ترین حیوان دریایی", "Sailfish",
            "ماهی بادبانی از سریع‌ترین ماهیان شناخته‌شده است.",
            "The sailfish is among the fastest known fish."),
        GuinnessRecord("بلندترین درختان", "Coast redwoods",
            "سکویاهای ساحلی کالیفرنیا از بلندترین درختان زنده‌اند.",
            "California coast redwoods are among the tallest living trees."),
        GuinnessRecord("پرجمعیت‌ترین کشور", "Most populous",
            "هند و چین معمولاً در صدر پرجمعیت‌ترین کشورهای جهان‌اند.",
            "India and China usually top the list of most populous countries."),
        GuinnessRecord("بزرگ‌ترین صحنه ورزشی", "Largest stadiums",
            "برخی ورزشگاه‌های جهان بیش از ۱۰۰٬۰۰۰ تماشاگر ظرفیت دارند.",
            "Some world stadiums seat more than 100,000 spectators."),
        GuinnessRecord("قدیمی‌ترین نقشه", "Oldest maps",
            "نقشه‌های کهن روی لوح گلی بین‌النهرین از قدیمی‌ترین بازنمایی‌های جغرافیایی‌اند.",
            "Ancient Mesopotamian clay tablets hold some of the oldest geographic maps."),
        GuinnessRecord("سریع‌ترین ابررایانه", "Supercomputers",
            "ابرایانه‌های پیشرو هزاران پتافلاپس محاسبه می‌کنند و مدام جابه‌جا می‌شوند.",
            "Top supercomputers reach multi-petaflop speeds and the ranking shifts often."),
        GuinnessRecord("بلندترین آبشار یخ", "Ice climbs",
            "صعودهای یخی هیمالیا از دشوارترین چالش‌های ارتفاع‌اند.",
            "Himalayan ice climbs rank among the toughest high-altitude challenges."),
        GuinnessRecord("بزرگ‌ترین جزیره", "Greenland",
            "گرینلند بزرگ‌ترین جزیره جهان است (استرالیا قاره حساب می‌شود).",
            "Greenland is the world's largest island (Australia counts as a continent)."),
        GuinnessRecord("دورترین کهکشان", "Farthest galaxies",
            "تلسکوپ‌های مدرن کهکشان‌هایی را می‌بینند که نورشان میلیاردها سال راه آمده.",
            "Modern telescopes see galaxies whose light has traveled billions of years.")
    )

    /** رکورد روز — بر اساس شماره روز از مبدأ زمان (هر ۲۴ ساعت تغییر می‌کند). */
    fun daily(): GuinnessRecord {
        // Integer division of epoch milliseconds by 86,400,000 gives whole days since 1970-01-01
        // UTC, so the pick changes at UTC midnight rather than local midnight; for example,
        // 1,700,000,000,000 ms gives day 19675, with the remainder discarded.
        val day = (System.currentTimeMillis() / (24L * 60 * 60 * 1000)).toInt()
        // Kotlin's % keeps the sign of the left operand, so adding the size and taking the modulus
        // again keeps the index in 0..size-1 even for a clock set before 1970. Day 19675 gives
        // 19675 % 38 = 29, the Sailfish entry. Day -1 gives -1 + 38 = 37, then 37 % 38 = 37, the
        // last entry.
        val idx = ((day % RECORDS.size) + RECORDS.size) % RECORDS.size
        return RECORDS[idx]
    }

    /** چند رکورد برای نمایش لیست روزانه. */
    fun dailyList(count: Int = 6): List<GuinnessRecord> {
        // The start index is recovered by searching for the entry that daily() returned, which
        // means the clock is read a second time through daily(). If the search finds nothing,
        // indexOf returns -1, and coerceAtLeast turns that into 0 so the run starts at the first
        // entry.
        val start = RECORDS.indexOf(daily()).coerceAtLeast(0)
        // Capping count at the list size means no entry appears twice in one result, and a count
        // of zero or less produces an empty range and therefore an empty list. The modulus wraps
        // positions past the end: a start of 29 with the default count of 6 yields positions 29 to
        // 34, while a start of 35 yields 35, 36, 37, 0, 1 and 2.
        return (0 until count.coerceAtMost(RECORDS.size)).map { i ->
            RECORDS[(start + i) % RECORDS.size]
        }
    }
}
