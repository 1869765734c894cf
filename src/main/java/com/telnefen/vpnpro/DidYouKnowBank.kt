/*
 * Supplies short Persian/English trivia facts from the built-in FACTS list and keeps a JSON copy
 * of them on disk. The pick functions choose only from FACTS by position: dailyPick and
 * factForSlot derive an index from a day number, so their results stay fixed for that day, while
 * randomPick shuffles. installLocalBank writes FACTS to files/banks/dyk_bank.json when that file
 * is missing or too small. Until a preference flag is set, it also starts a background thread that
 * fetches one random Wikipedia summary and appends it to that file. The pick functions never read
 * the file, so appended entries do not change what they return.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline “Did You Know” bank.
 * [installLocalBank] seeds files/banks/dyk_bank.json.
 */
object DidYouKnowBank {

    /**
     * Returns up to count consecutive facts starting at a position that moves by one each UTC day,
     * wrapping at the end of FACTS; a zero or negative count gives an empty list, and FACTS must
     * be non-empty or the modulo divides by zero.
     */
    fun dailyPick(count: Int = 8): List<DykFact> {
        // Whole days since the Unix epoch, measured in UTC, so the pick changes at UTC midnight
        // rather than local midnight.
        val seed = (System.currentTimeMillis() / 86_400_000L).toInt()
        // The double modulo keeps start in 0 until size even if seed were negative. Example with
        // 66 facts: seed 20000 gives 20000 % 66 = 2, so start is 2.
        val start = ((seed % FACTS.size) + FACTS.size) % FACTS.size
        // Indices wrap, so with 66 facts, start 62 and count 8 give positions 62 to 65 followed by
        // 0 to 3; a count above FACTS.size is capped so no fact repeats.
        return (0 until count.coerceAtMost(FACTS.size)).map { FACTS[(start + it) % FACTS.size] }
    }

    /**
     * Unlike dailyPick, this gives a different order on every call; a negative count makes take
     * throw IllegalArgumentException rather than return an empty list.
     */
    fun randomPick(count: Int = 12): List<DykFact> = FACTS.shuffled().take(count.coerceAtMost(FACTS.size))

    /**
     * Gives one fact per named slot and day, so the slots of one day show three adjacent facts and
     * the next day shifts each slot by one position.
     */
    fun factForSlot(slot: String): DykFact {
        // The day key comes from IranDigestScheduler rather than the UTC clock, so this can change
        // day at a different moment than dailyPick.
        val day = IranDigestScheduler.tehranDayKey().toInt()
        // Any slot other than "noon" or "night", including an unknown or misspelled one, gets
        // offset 0.
        val offset = when (slot) { "noon" -> 1; "night" -> 2; else -> 0 }
        // Same wrap-safe modulo as dailyPick. Example with 66 facts and day key 20000: "night"
        // gives (20000 + 2) % 66 = 4.
        val idx = ((day + offset) % FACTS.size + FACTS.size) % FACTS.size
        return FACTS[idx]
    }

    /** Seed bank file + one-time Wikipedia expansion when online. */
    fun installLocalBank(ctx: Context) {
        // Creates files/banks when absent; if mkdirs fails, the later write fails inside
        // runCatching and the seed is skipped without an error.
        val dir = File(ctx.filesDir, "banks").apply { if (!exists()) mkdirs() }
        val bankFile = File(dir, "dyk_bank.json")
        // A file under 200 bytes counts as not seeded, so an empty or truncated bank is rewritten
        // from FACTS. Writing replaces the whole file, which would also drop any previously
        // appended entry.
        if (!bankFile.exists() || bankFile.length() < 200) {
            val arr = JSONArray()
            FACTS.forEach { f ->
                arr.put(JSONObject()
                    .put("categoryFa", f.categoryFa)
                    .put("categoryEn", f.categoryEn)
                    .put("bodyFa", f.bodyFa)
                    .put("bodyEn", f.bodyEn)
                    .put("icon", f.icon))
            }
            // Write failures are swallowed. The file may then be left missing, and the background
            // read below would throw and end that attempt.
            runCatching { bankFile.writeText(arr.toString()) }
        }
        // The "pulled" flag limits the Wikipedia expansion to one successful run per install,
        // independently of whether the file was just reseeded.
        val prefs = ctx.getSharedPreferences("dyk_bank_meta", Context.MODE_PRIVATE)
        // Checked on the calling thread, so a call after success returns without starting a
        // thread.
        if (prefs.getBoolean("pulled", false)) return
        // Network and file work run off the caller's thread; installLocalBank returns at once and
        // does not report whether the fetch succeeded.
        thread(name = "dyk-bank") {
            // Any exception (timeout, non-2xx response, bad JSON, missing file) aborts the block
            // before the flag is written, so the next installLocalBank call tries again.
            runCatching {
                val u = URL("https://en.wikipedia.org/api/rest_v1/page/random/summary")
                val c = u.openConnection() as HttpURLConnection
                c.connectTimeout = 6000
                c.readTimeout = 6000
                c.setRequestProperty("User-Agent", "PersianVpn/3.2.39")
                // inputStream blocks until the response arrives, within the 6-second connect and
                // read timeouts, and throws on an error status.
                val body = c.inputStream.bufferedReader().use { it.readText() }
                c.disconnect()
                // optString yields an empty string when "extract" is absent, which then fails the
                // length check.
                val extract = JSONObject(body).optString("extract").trim()
                // A summary of 40 characters or fewer is not stored, but the flag below is still
                // set, so no further fetch happens.
                if (extract.length > 40) {
                    // Reads the bank seeded above and appends to it. The same text, cut to its
                    // first 280 characters, fills both the Persian and the English body.
                    val arr = JSONArray(bankFile.readText())
                    arr.put(JSONObject()
                        .put("categoryFa", "وب")
                        .put("categoryEn", "Web")
                        .put("bodyFa", extract.take(280))
                        .put("bodyEn", extract.take(280))
                        .put("icon", "💡"))
                    // The whole array is rewritten, so the file keeps every earlier fact plus the
                    // new entry.
                    bankFile.writeText(arr.toString())
                }
                // Reached only after the fetch and, when stored, the write succeed; apply saves
                // the preference asynchronously.
                prefs.edit().putBoolean("pulled", true).apply()
            }
        }
    }

    /** Sends one request to the Wikipedia random-summary endpoint and ignores the response. */
    fun pullRemoteQuiet() {
        // Every failure is swallowed, so callers get no signal either way. The call blocks the
        // current thread for up to about 12 seconds of connect and read timeouts.
        runCatching {
            val u = URL("https://en.wikipedia.org/api/rest_v1/page/random/summary")
            val c = u.openConnection() as HttpURLConnection
            c.connectTimeout = 6000
            c.readTimeout = 6000
            c.setRequestProperty("User-Agent", "PersianVpn/3.1.28")
            // Reading responseCode is what makes the connection send the request and wait for the
            // status line; the value itself is discarded.
            c.responseCode
            c.disconnect()
        }
    }

    /**
     * dailyPick and factForSlot index this list by position, so inserting, removing or reordering
     * entries changes which fact appears on a given day. Each entry holds a Persian category, an
     * English category, a Persian body and an English body, in that order.
     */
    val FACTS: List<DykFact> = listOf(
        DykFact("فناوری", "IT", "اولین باگ کامپیوتر یک پروانه واقعی بود که در رله Harvard Mark II گیر کرده بود (۱۹۴۷).", "The first computer bug was a real moth found in a Harvard Mark II relay (1947)."),
        DykFact("فناوری", "IT", "ایمیل قبل از وب اختراع شد — اولین پیام را Ray Tomlinson در ۱۹۷۱ فرستاد.", "Email existed before the World Wide Web — Ray Tomlinson sent the first in 1971."),
        DykFact("فناوری", "IT", "صفحه کلید QWERTY عمداً برای کند کردن تایپیست‌ها طراحی شده بود تا کلیدها گیر نکنند.", "The QWERTY keyboard was designed to slow typists and prevent jammed keys."),
        DykFact("فناوری", "IT", "هسته لینوکس بیش از ۳۰ میلیون خط کد دارد و در سراسر جهان نگه‌داری می‌شود.", "The Linux kernel has over 30 million lines of code maintained worldwide."),
        DykFact("فناوری", "IT", "Wi‑Fi مخفف هیچ چیزی نیست — یک نام بازاریابی برای IEEE 802.11 بود.", "Wi‑Fi does not stand for anything — it was a marketing name for IEEE 802.11."),
        DykFact("فناوری", "IT", "IPv4 حدود ۴٫۳ میلیارد آدرس دارد؛ IPv6 تقریباً ۳۴۰ undecillion.", "IPv4 has about 4.3 billion addresses; IPv6 has roughly 340 undecillion."),
        DykFact("طبیعت", "Nature", "اختاپوس سه قلب و خون آبی دارد (هموسیانین مبتنی بر مس).", "Octopuses have three hearts and blue blood (copper-based hemocyanin)."),
        DykFact("طبیعت", "Nature", "یک روز در زهره از یک سالش طولانی‌تر است.", "A day on Venus is longer than its year."),
        DykFact("طبیعت", "Nature", "کوسه‌ها قبل از درختان وجود داشتند — بیش از ۴۰۰ میلیون سال پیش.", "Sharks existed before trees — over 400 million years ago."),
        DykFact("طبیعت", "Nature", "زنبور عسل می‌تواند چهره انسان را با تطبیق الگو تشخیص دهد.", "Honeybees can recognize human faces using pattern matching."),
        DykFact("علم", "Science", "استخوان انسان نسبت به وزن حدود ۵ برابر قوی‌تر از فولاد است.", "Human bones are about five times stronger than steel by weight."),
        DykFact("علم", "Science", "آب هنگام یخ زدن منبسط می‌شود — یخ از آب مایع سبک‌تر است.", "Water expands when it freezes — ice is less dense than liquid water."),
        DykFact("علم", "Science", "سرعت نور حدود ۲۹۹٬۷۹۲ کیلومتر بر ثانیه در خلأ است.", "The speed of light is roughly 299,792 km/s in a vacuum."),
        DykFact("علم", "Science", "DNA هر سلول بدن اگر باز شود حدود ۲ متر طول دارد.", "DNA in every cell of your body, uncoiled, would stretch about 2 metres."),
        DykFact("تاریخ", "History", "دیوار چین با چشم غیرمسلح از ماه دیده نمی‌شود.", "The Great Wall of China is not visible from the Moon with the naked eye."),
        DykFact("تاریخ", "History", "کلئوپاترا از نظر زمانی به فرود روی ماه نزدیک‌تر بود تا به سازندگان اهرام.", "Cleopatra lived closer in time to the Moon landing than to the pyramids' builders."),
        DykFact("تاریخ", "History", "دانشگاه آکسفورد از امپراتوری آزتک قدیمی‌تر است.", "Oxford University is older than the Aztec Empire."),
        DykFact("میوه", "Fruit", "موز از نظر گیاه‌شناسی توت است؛ توت‌فرنگی توت نیست.", "Bananas are berries; strawberries are not (botanically)."),
        DykFact("میوه", "Fruit", "سیب شناور می‌ماند چون حدود ۲۵٪ حجمش هواست.", "Apples float because about 25% of their volume is air."),
        DykFact("میوه", "Fruit", "عسل هرگز فاسد نمی‌شود — عسل خوراکی در مقبره‌های مصر باستان پیدا شد.", "Honey never spoils — edible honey was found in ancient Egyptian tombs."),
        DykFact("هوش مصنوعی", "AI", "عبارت «هوش مصنوعی» را جان مک‌کارتی در کنفرانس دارتموث ۱۹۵۶ رایج کرد.", "The term Artificial Intelligence was popularized by John McCarthy at Dartmouth 1956."),
        DykFact("هوش مصنوعی", "AI", "مدل‌های زبانی بزرگ الگو پیش‌بینی می‌کنند؛ مثل انسان «نمی‌فهمند».", "Large language models predict patterns; they do not «understand» like humans."),
        DykFact("بازی", "Gaming", "Pac-Man در اصل Puck-Man نام داشت؛ برای جلوگیری از خرابکاری نام عوض شد.", "Pac-Man was originally Puck-Man; the name changed to stop vandalism of signs."),
        DykFact("بازی", "Gaming", "اولین کنسول خانگی Magnavox Odyssey در ۱۹۷۲ بود.", "The first home console was the Magnavox Odyssey in 1972."),
        DykFact("فضا", "Space", "روی ماه تقریباً هیچ جوّی نیست؛ صدای قدم‌ها فقط از طریق لباس شنیده می‌شود.", "The Moon has almost no atmosphere; footsteps are heard only through the suit."),
        DykFact("فضا", "Space", "یک قاشق از ماده ستاره نوترونی میلیاردها تن وزن دارد.", "A teaspoon of neutron-star material would weigh billions of tons."),
        DykFact("ایران", "Iran", "تقویم جلالی یکی از دقیق‌ترین تقویم‌های خورشیدی جهان است.", "The Jalali calendar is among the most accurate solar calendars in the world."),
        DykFact("ایران", "Iran", "فارسی حدود ۱۱۰۰ سال ادبیات نوشته‌شده دارد — از رودکی تا امروز.", "Persian has roughly 1,100 years of written literature — from Rudaki to today."),
        DykFact("موسیقی", "Music", "نت‌نویسی مدرن از صومعه‌های قرون وسطی اروپا ریشه گرفته است.", "Modern musical notation grew out of medieval European monasteries."),
        DykFact("موسیقی", "Music", "فرکانس استاندارد کوک A۴ معمولاً ۴۴۰ هرتز است (ISO ۱۶).", "Standard concert pitch A4 is usually 440 Hz (ISO 16)."),
        DykFact("شبکه", "Network", "پروتکل HTTPS روی TLS رمز می‌شود؛ قفل مرورگر یعنی اتصال رمزنگاری‌شده.", "HTTPS runs over TLS; the browser lock means an encrypted connection."),
        DykFact("شبکه", "Network", "DNS مثل دفترچه تلفن اینترنت است — نام دامنه را به IP تبدیل می‌کند.", "DNS is the internet phone book — it maps domain names to IP addresses."),
        DykFact("سلامت", "Health", "مغز حدود ۲۰٪ انرژی بدن را مصرف می‌کند در حالی که حدود ۲٪ وزن بدن است.", "The brain uses about 20% of the body's energy while ~2% of body weight."),
        DykFact("سلامت", "Health", "خواب REM برای تثبیت حافظه و یادگیری اهمیت دارد.", "REM sleep is important for memory consolidation and learning."),
        DykFact("جالب", "Fun", "گروه فلامینگوها را «flamboyance» می‌نامند.", "A group of flamingos is called a flamboyance."),
        DykFact("جالب", "Fun", "رعدوبرق حدود ۱۰۰ بار در ثانیه به زمین می‌خورد.", "Lightning strikes Earth about 100 times per second."),
        DykFact("امنیت", "Security", "رمز یکسان روی چند سایت یعنی اگر یکی لو برود همه حساب‌ها در خطرند.", "Reusing one password means one leak can open every account."),
        DykFact("امنیت", "Security", "احراز هویت دو مرحله‌ای حتی اگر رمز لو برود جلوی ورود را می‌گیرد.", "Two-factor authentication blocks most logins even after a password leak."),
        DykFact("امنیت", "Security", "لینک کوتاه‌شده را قبل از کلیک باز کن تا مقصد واقعی را ببینی.", "Expand a shortened link before tapping so you see the real destination."),
        DykFact("امنیت", "Security", "پشتیبانی واقعی بانک هرگز از تو رمز دوم یا کد OTP نمی‌خواهد.", "A real bank never asks you to send an OTP or second password."),
        DykFact("هک روز", "Hack", "اگر گوشی داغ و کند شد، برنامه‌های پس‌زمینه را ببند — باتری و رم آزاد می‌شود.", "If the phone is hot and slow, close background apps to free RAM and battery."),
        DykFact("هک روز", "Hack", "عکس اسکرین‌شات از کارت بانکی را در گالری نگذار — اپ‌های گالری گاهی بک‌آپ ابری می‌گیرند.", "Don't keep a bank-card photo in the gallery — cloud backup can leak it."),
        DykFact("هک روز", "Hack", "حالت هواپیما + وای‌فای فقط برای یک شبکه، مصرف دیتای پس‌زمینه را کم می‌کند.", "Airplane mode plus Wi‑Fi on one network cuts leftover mobile-data use."),
        DykFact("زندگی", "Life", "۲۰–۲۰–۲۰: هر ۲۰ دقیقه، ۲۰ ثانیه به ۲۰ فوت دور نگاه کن تا چشم خسته نشود.", "20-20-20: every 20 minutes look 20 feet away for 20 seconds."),
        DykFact("زندگی", "Life", "آب جوشیده را در بطری پلاستیکی داغ نریز — مواد شیمیایی راحت‌تر آزاد می‌شوند.", "Don't pour boiling water into a thin plastic bottle — chemicals leach faster."),
        DykFact("زندگی", "Life", "خواب منظم از «جبران آخر هفته» برای حافظه مفیدتر است.", "A steady sleep schedule beats weekend catch-up for memory."),
        DykFact("بازی", "Gaming", "Tetris در ۱۹۸۴ در شوروی ساخته شد و هنوز یکی از پرفروش‌ترین‌هاست.", "Tetris was created in the USSR in 1984 and is still among the best-selling games."),
        DykFact("بازی", "Gaming", "اولین ایستر اگ معروف بازی Adventure روی Atari بود — اتاقی مخفی با نام سازنده.", "The first famous Easter egg was in Atari Adventure — a hidden room with the coder's name."),
        DykFact("فضا", "Space", "ایستگاه فضایی بین‌المللی حدود ۹۰ دقیقه یک دور زمین می‌زند.", "The ISS orbits Earth about once every 90 minutes."),
        DykFact("علم", "Science", "موز رادیواکتیو طبیعی کمی دارد (پتاسیم-۴۰) — بی‌خطر، ولی قابل اندازه‌گیری است.", "Bananas are slightly radioactive from potassium-40 — harmless but measurable."),
        DykFact("شبکه", "Network", "VPN ترافیک را تونل می‌کند؛ اگر اپ را از اسپلیت خارج کنی همان اپ مستقیم می‌رود.", "A VPN tunnels traffic; split-tunnel apps leave the tunnel and go direct."),
        DykFact("تاریخ", "History", "کاغذ در چین اختراع شد؛ چاپ ماشینی قرن‌ها بعد در اروپا همه‌گیر شد.", "Paper was invented in China; mechanical print spread in Europe centuries later."),
        DykFact("طبیعت", "Nature", "درختان با شبکه قارچی زیرخاک (مایکوریزا) مواد غذایی رد و بدل می‌کنند.", "Trees share nutrients through underground mycorrhizal fungal networks."),
        DykFact("علم", "Science", "قلب انسان حدود ۱۰۰٬۰۰۰ بار در روز می‌تپد.", "The human heart beats about 100,000 times a day."),
        DykFact("فضا", "Space", "پلوتون از ۱۹۹۲ تا کشف اریس یک سیاره کامل شمرده می‌شد؛ الان سیاره کوتوله است.", "Pluto was a full planet until Eris; it is now classified a dwarf planet."),
        DykFact("فناوری", "IT", "اولین پیامک SMS در ۱۹۹۲ فرستاده شد — فقط «Merry Christmas».", "The first SMS was sent in 1992 — simply «Merry Christmas»."),
        DykFact("ایران", "Iran", "خط میخی پارسی باستان روی کتیبه‌های هخامنشی هنوز خوانده می‌شود.", "Old Persian cuneiform on Achaemenid inscriptions is still readable today."),
        DykFact("موسیقی", "Music", "یک پیانو معمولاً ۸۸ کلید دارد — ۵۲ سفید و ۳۶ سیاه.", "A standard piano has 88 keys — 52 white and 36 black."),
        DykFact("شبکه", "Network", "پینگ پایین برای گیم مهم‌تر از پهنای باند خام است.", "Low ping often matters more for gaming than raw bandwidth."),
        DykFact("سلامت", "Health", "ایستادن هر ساعت چند دقیقه گردش خون و تمرکز را بهتر می‌کند.", "Standing a few minutes each hour helps circulation and focus."),
        DykFact("جالب", "Fun", "اثرانگشت پاندا هم منحصربه‌فرد است — مثل انسان.", "Even giant pandas have unique fingerprints — like humans."),
        DykFact("هوش مصنوعی", "AI", "یادگیری تقویتی با پاداش/جریمه یاد می‌گیرد، نه فقط با کپی داده.", "Reinforcement learning learns from reward/penalty, not only copying data."),
        DykFact("امنیت", "Security", "آپدیت سیستم‌عامل بیشتر از آنتی‌ویروس قدیمی جلوی اکسپلویت می‌گیرد.", "OS updates block more exploits than an outdated antivirus alone."),
        DykFact("میوه", "Fruit", "آناناس روی درخت نمی‌روید — روی بوته زمینی می‌روید.", "Pineapples do not grow on trees — they grow on a ground plant."),
        DykFact("بازی", "Gaming", "اولین بازی ویدیویی تجاری معروف Pong در ۱۹۷۲ بود.", "Pong (1972) was among the first hugely popular commercial video games."),
        DykFact("زندگی", "Life", "لیست کوتاه کارها از لیست بلند نیمه‌کاره استرس کمتری می‌سازد.", "A short done list beats a long half-finished list for stress.")
    )
}
