/*
 * Builds the in-app tutorial screen as Android views in code, and offers text search over the same
 * tutorial data. Two fixed lists hold the content: numbered feature steps and documented terminal
 * commands, each with Persian and English text. The isEnglish flag picks which language side is
 * shown. populateTutorial clears the given LinearLayout and appends a fixed sequence of cards,
 * using the private helpers for the card frame, title and body, populateSection for grouped
 * copyable commands, and copyCommand for the per-command copy buttons. Nothing is kept between
 * calls: every view is created fresh from the container's Context.
 */
package com.telnefen.vpnpro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Singleton with no mutable state. Its only data members are the two read-only lists, so the
 * search functions and populateTutorial can be called in any order and any number of times without
 * affecting each other.
 */
object TutorialManager {

    // ── Card UI helpers ────────────────────────────────────────────────────

    private fun createGlassCard(ctx: Context): LinearLayout {
        // Vertical orientation stacks the title, body and any command rows top to bottom in the
        // order they are added.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The card's background comes entirely from a drawable resource; no colors are set on
            // the frame itself.
            setBackgroundResource(R.drawable.bg_glass_card)
            // LinearLayout.LayoutParams are only honoured because every card is added to a
            // LinearLayout, which populateTutorial and populateSection require through their
            // parameter types.
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The 24 px bottom margin is the only vertical gap between consecutive cards, so
            // changing it changes the spacing of the whole list.
            lp.setMargins(0, 0, 0, 24)
            layoutParams = lp
            // Padding and margin values here are raw pixels, not dp, so the inset looks smaller on
            // denser screens.
            setPadding(30, 24, 30, 24)
        }
    }

    /**
     * Builds a card heading as bold text in an opaque ARGB accent color. The per-command cards do
     * not use it; they build their own gold title row with a copy button.
     */
    private fun createCardTitle(ctx: Context, title: String): TextView {
        return TextView(ctx).apply {
            text = title
            setTextColor(0xFF00FF88.toInt())
            // Assigning textSize directly is interpreted as scaled pixels, so the heading follows
            // the user's system font-size setting.
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            // letterSpacing is measured in em, so 0.05 adds one twentieth of the font size between
            // characters.
            letterSpacing = 0.05f
        }
    }

    /**
     * Builds body text meant to sit under a title. It is also reused alone for the description of
     * each command card.
     */
    private fun createCardBody(ctx: Context, body: String): TextView {
        return TextView(ctx).apply {
            text = body
            // Light text color; bodies rely on the dark card background drawable for contrast.
            setTextColor(0xFFE8FFEF.toInt())
            textSize = 11.5f
            // Adds 5 px of extra space per line with a multiplier of 1. This spacing matters for
            // the long multi-line bodies such as the manual and the proxy examples.
            setLineSpacing(5f, 1f)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The 12 px top margin separates the body from the title added before it. Because the
            // params are set here, callers get the gap without configuring anything.
            lp.topMargin = 12
            layoutParams = lp
        }
    }

    // ── 0→100 numbered feature path ─────────────
    val FEATURE_STEPS: List<FeatureStep> = listOf(
        FeatureStep(0, "شروع", "Start",
            "تب VPN Core حلقه نئون وسط = وصل/قطع. اجازه VPN ویندوز/اندروید را بده.",
            "VPN Core tab: neon ring = connect/disconnect. Grant the system VPN permission."),
        FeatureStep(10, "حالت‌ها", "Modes",
            "چهار قرص: رایگان، گیمینگ VIP، دانلود VIP، سپر اضطراری. VIP برای سه تای آخر.",
            "Four pills: Free, Gaming VIP, Download VIP, Emergency. Last three need Premium."),
        FeatureStep(20, "بهترین سرور VIP", "Best VIP server",
            "دستور best server یا کارت سرور → بهترین سرور VIP. پینگ واقعی گرفته می‌شود.",
            "CMD best server or server card → Best VIP server. Real TCP ping."),
        FeatureStep(30, "اسپلیت تانل", "Split tunnel",
            "کارت Split: بانک/اسنپ را خارج کن. exclude iranian همه را یکجا.",
            "Split card: exclude banks/Snapp. exclude iranian does them all."),
        FeatureStep(40, "مدیا", "Media",
            "تب Media Hub: آهنگ/خواننده/لیریک. کیفیت ۱۲۸/۳۲۰/ویدیو.",
            "Media Hub: song/artist/lyrics. 128 / 320 / video."),
        FeatureStep(50, "دانلود", "Downloads",
            "تب Downloads صف Mini-IDM: توقف/ادامه/ترتیبی.",
            "Downloads tab is Mini-IDM: pause/resume/queue."),
        FeatureStep(60, "ماهواره و پلیر", "TV & player",
            "Player → ماهواره. Fullscreen کل صفحه گوشی. پادکست/رادیو/فایل لوکال همان پلیر.",
            "Player → Satellite. Fullscreen fills the phone. Podcasts/radio/local same player."),
        FeatureStep(70, "کشف و خبر", "Discover",
            "Discover: جهان/تک/گیم/کنسول/زندگی/امنیت/علم/رکورد/طلا. اعلان‌ها از Settings.",
            "Discover: world/tech/game/console/life/security/science/records/gold. Alerts in Settings."),
        FeatureStep(75, "شهر و هوا", "City & weather",
            "Settings → شهر. هوا هر روز ۹ صبح به وقت ایران. طلا/ارز ۱۰ صبح و ۸ شب ایران.",
            "Settings → city. Weather 09:00 Iran. Gold/FX 10:00 and 20:00 Iran."),
        FeatureStep(80, "آموزش بازی", "Game guides",
            "Discover → آموزش بازی یا جستجو: پابجی، کالاف، فری‌فایر… گام‌به‌گام.",
            "Discover → Game guides or Search: PUBG, CODM, Free Fire… step by step."),
        FeatureStep(85, "جستجو", "Search",
            "آیکون 🔎 هدر: قابلیت اپ، خبر، آموزش. دکمه گوگل برای وب.",
            "Header 🔎: app features, news, guides. Google button for the web."),
        FeatureStep(90, "چارت و دیکشنری", "Charts & dict",
            "تب Charts فقط فارسی RJ. 📚 دیکشنری و کلمه روز.",
            "Charts tab = Persian RJ. 📚 dictionary + word of the day."),
        FeatureStep(95, "اعلان‌ها", "Alerts",
            "Settings: هر نوع خبر را جدا خاموش کن. همه اعلان‌ها سوییچ مستر.",
            "Settings: toggle each news type. Master switch kills all."),
        FeatureStep(100, "ثبت‌نام و حریم", "Register & privacy",
            "ثبت‌نام فقط روی همین گوشی است. ایمیل به نوتیف بقیه نمی‌رود. VIP با کد ۸ رقمی یا واتساپ.",
            "Register stays on this phone. Email is not blasted to others. VIP = 8-char code or WhatsApp.")
    )

    // ── CMD_LIST ─────────────────────────────────────────────────────────
    val CMD_LIST: List<CmdDoc> = listOf(
        CmdDoc("ping all", "ping all",
            "تست پینگ تمام سرورها", "Benchmark Latency Across All Nodes",
            "اندازه‌گیری لحظه‌ای پینگ و تأخیر میلی‌ثانیه‌ای تمام سرورهای گیمینگ، دانلود و عمومی.",
            "Executes real-time ICMP/TCP handshake probes measuring latency to every curated gate."),
        CmdDoc("rotate", "rotate",
            "سوئیچ به سریع‌ترین سرور بعدی", "Cycle to Next Live Route",
            "قطع تونل فعلی و اتصال فوری به نزدیک‌ترین و تمیزترین گیت ارتباطی فعال.",
            "Instantly cycles tunnel egress to the next verified low-latency gateway in the active pool."),
        CmdDoc("my ip", "my ip",
            "نمایش IP و کشور خروجی تونل", "Inspect Egress IP & Geolocation",
            "بررسی آی‌پی عمومی متصل، نام کشور و دیتاسنتر تونل فعلی برای اطمینان از عدم نشت آی‌پی.",
            "Queries public egress IP, resolved country code, and ASN verifying leak-free encryption."),
        CmdDoc("speed test", "speed test",
            "تست سرعت و پهنای باند زنده", "Live Throughput & Bandwidth Probe",
            "محاسبه سرعت دانلود و آپلود واقعی خط روی تونل فعال به مگابایت بر ثانیه (MB/s).",
            "Transfers test chunks over the encrypted tunnel calculating real-time throughput in MB/s."),
        CmdDoc("scan / proxy", "scan 1.2.3.0/24 8080,3128,1080",
            "اسکن گرین پروکسی خط‌به‌خط + ذخیره رنج",
            "Line-by-line green proxy scan + saved range",
            "هر پروکسی سبز همان لحظه در ترمینال می‌آید. save خودکار است. SET AND RUN: proxy run 1 dns یا proxy run 1 browser. چرخش زمانی: proxy rotate 1s|1m|1h. scan last رنج ذخیره‌شده را دوباره می‌زند.",
            "Each live (green) proxy prints immediately. Range + greens auto-save. SET AND RUN via proxy run N dns|browser. Timed change: proxy rotate 1s|1m|1h. scan last reuses the saved range."),
        CmdDoc("exclude iranian", "exclude iranian",
            "استثنا کردن خودکار ۲۷+ اپ ایرانی",
            "Auto-Bypass 27+ Iranian Banking & Ride Apps",
            "اتصال مستقیم اسنپ، تپسی، دیجی‌کالا، روبیکا، بله و تمام اپ‌های بانکی بدون عبور از VPN.",
            "Bypasses Snapp, Tap30, Digikala, Rubika, and all major Iranian banking apps around the tunnel."),
        CmdDoc("exclude list", "exclude list",
            "مشاهده لیست برنامه‌های بدون فیلترشکن",
            "List All Currently Bypassed Packages",
            "نمایش لیست کامل برنامه‌هایی که در حال حاضر مستقیماً از اینترنت گوشی استفاده می‌کنند.",
            "Displays all application package names configured for direct Split Tunnel routing."),
        CmdDoc("exclude add <package>", "exclude add cab.snapp.passenger",
            "افزودن یک برنامه دلخواه به لیست دور زدن",
            "Add Custom App Package to Bypass",
            "پکیج وارد شده بدون عبور از VPN مستقیماً از اینترنت محلی خط متصل می‌شود.",
            "Configures the specified Android package to route directly without VPN tunnel overhead."),
        CmdDoc("exclude remove <package>", "exclude remove cab.snapp.passenger",
            "حذف برنامه از لیست دور زدن (اتصال با VPN)",
            "Restore App to Encrypted VPN Tunnel",
            "برنامه مشخص شده را مجدداً از طریق تونل فیلترشکن عبور می‌دهد.",
            "Removes bypass rule so the app routes through the encrypted VPN tunnel again."),
        CmdDoc("exclude clear", "exclude clear",
            "پاک کردن تمام قوانین Split Tunneling",
            "Reset All Split Tunnel Bypass Rules",
            "تمام برنامه‌های گوشی مجدداً از تونل رمزنگاری‌شده فیلترشکن عبور داده می‌شوند.",
            "Clears all package exceptions; all device applications will route through VPN tunnel."),
        CmdDoc("clean cdn", "clean cdn",
            "پاکسازی DNS و سوئیچ به لبه ابری تمیز",
            "Flush DNS & Switch Clean CDN Edge",
            "تخلیه کش DNS محلی و اتصال به آی‌پی‌های بدون اختلال CDN Fronting در شبکه ملی.",
            "Flushes local resolver cache and switches to unblocked CDN Fronting edge IPs."),
        CmdDoc("hard connect on", "hard connect on",
            "فعال‌سازی سیستم ضد قطعی هوشمند",
            "Enable Anti-Disconnect Auto-Failover",
            "در صورت افت یا قطعی سرور، بلافاصله در کمتر از یک ثانیه به گیت زنده بعدی وصل می‌شود.",
            "Enables watchdog auto-failover seamlessly reconnecting to a live gate under 1000ms."),
        CmdDoc("tv list", "tv list",
            "لیست تمام شبکه‌های تلویزیون و ماهواره",
            "List Domestic & VIP Satellite Channels",
            "نمایش لیست کامل شبکه‌های تلویزیون ملی ایران (رایگان) و شبکه‌های ماهواره‌ای و موزیک (VIP) به همراه شماره کانال.",
            "Displays all Iranian national TV channels and VIP Satellite/Music M3U8 streams with channel numbers."),
        CmdDoc("tv play <channel>", "tv play 3",
            "پخش زنده شبکه تلویزیون یا ماهواره با پلیر",
            "Stream Live TV / Satellite Channel",
            "پخش مستقیم استریم M3U8 کانال مشخص‌شده با پلیر اختصاصی (مانند tv play 3 یا tv play rj).",
            "Streams the specified channel M3U8 feed in the universal player (e.g. tv play 3 or tv play rj)."),
        CmdDoc("podcast list", "podcast list",
            "لیست پادکست‌های برتر فارسی",
            "List Popular Persian Podcasts",
            "مشاهده پادکست‌های برتر فارسی از جمله چنل‌بی، بی‌پلاس، رادیو مرز، رادیو چهرازی، فردوسی‌خوانی، رخ و استرینگ‌کست.",
            "Lists popular Persian narrative & science podcasts including ChannelB, BPlus, Radio Marz, and Chehrazi."),
        CmdDoc("podcast play <name>", "podcast play bplus",
            "پخش آنلاین اپیزود پادکست",
            "Stream Podcast Episode Online",
            "پخش فوری قسمت‌های پادکست با پلیر صوتی اختصاصی برنامه بدون نیاز به دانلود فایل.",
            "Instantly streams full podcast episodes in the built-in media audio player."),
        CmdDoc("play <url>", "play https://example.com/stream.m3u8",
            "پخش هر لینک آنلاین صوتی/تصویری یا باز کردن پلیر",
            "Universal URL Stream & Media Player",
            "پخش مستقیم هر لینک ویدیویی یا صوتی آنلاین (MP3, MP4, M3U8) یا باز کردن پنجره پلیر همه‌منظوره.",
            "Directly launches the universal audio/video player for any remote streaming URL or local file."),
        CmdDoc("rewards", "rewards",
            "هاب پاداش · XP · اچیومنت · خبر",
            "Rewards · XP · Achievements · News Hub",
            "باز کردن پنل سطح، ۱۰۰ اچیومنت، تسک روزانه، اخبار مهم، هوا و زلزله.",
            "Opens level, 100 achievements, daily tasks, important news, weather & earthquake hub."),
        CmdDoc("refer code", "refer code",
            "کد دعوت و سوپر اچیومنت رفرال",
            "Referral Code & Super Achievements",
            "کد دعوت را ببین و شیر کن. با ۱،۲،۵،۱۰،۲۰،۵۰،۱۰۰ رفرال سوپر اچیومنت و XP سنگین بگیر.",
            "Show invite code. Unlock Super Achievements at 1,2,5,10,20,50,100 referrals with big XP."),
        CmdDoc("level", "level",
            "نمایش سطح، XP و استریک",
            "Show Level, XP & Streak",
            "وضعیت سطح، XP تا لول بعد، استریک روزانه و پیشرفت تسک‌های امروز.",
            "Shows level, XP to next rank, daily streak and today's task progress."),
        CmdDoc("verify", "verify",
            "تأیید از ایجنت (بدون ایمیل اینباکس)",
            "Agent verify (no inbox mail)",
            "اپ ایمیل نمی‌فرستد. واتساپ به ایجنت یا مستقیم کد ۸ رقمی VIP را در Register بزن — همان کافی است.",
            "App does not send mail. WhatsApp Agent or paste 8-char VIP code in Register — that unlocks."),
        CmdDoc("series", "series",
            "هاب سریال ایرانی (یوتیوب)",
            "Iranian Series Hub (YouTube)",
            "لیست کانال‌ها و جستجوی سریال‌های ایرانی — باز شدن در یوتیوب.",
            "Curated Iranian series links — opens YouTube search/channels."),
        CmdDoc("discover", "discover",
            "هاب کشف (اخبار، اپ، طلا)",
            "Discover Hub (news, apps, gold)",
            "آیا می‌دانید، اخبار فارسی، بهترین اپ/گیم، طلا و ارز — FA-first.",
            "Did You Know, Farsi RSS news, best apps/games, gold & FX — FA-first."),
        CmdDoc("dyk", "dyk",
            "آیا می‌دانید",
            "Did You Know",
            "نکته‌های جالب دوزبانه (علم، فناوری، طبیعت) — نه نکته اپ.",
            "Bilingual curiosity facts (science, tech, nature) — not app tips."),
        CmdDoc("radio list", "radio play rj",
            "رادیو فارسی زنده",
            "Live Persian Radio",
            "لیست ایستگاه‌های رادیو جوان و … — یا از چیپ Radio در Player.",
            "List/play Radio Javan and other stations — or use Player → Radio chip."),
        CmdDoc("best server", "best server",
            "بهترین سرور VIP (پینگ واقعی)",
            "Best VIP server (real ping)",
            "همه گیت‌های VIP را پینگ می‌کند و کم‌پینگ‌ترین را انتخاب می‌کند.",
            "Pings every VIP gate and selects the lowest latency."),
        CmdDoc("search", "search pubg",
            "جستجوی قابلیت / آموزش / خبر",
            "Search features / guides / news",
            "جستجو داخل اپ؛ اگر نبود گوگل.",
            "In-app search; Google if nothing matches."),
        CmdDoc("city", "city London",
            "تنظیم شهر هوا",
            "Set weather city",
            "شهر را برای اعلان ۹ صبح ایران ست می‌کند (هر جای دنیا).",
            "Sets the weather city for the 09:00 Iran digest (anywhere)."),
        CmdDoc("charts", "charts",
            "هاب چارت موزیک",
            "Charts Universe",
            "باز کردن Charts Hub برای ترند و ژانر.",
            "Opens Charts Universe for trending tracks and genres."),
    )

    /** Feature steps matching the query (at least two characters). */
    fun searchSteps(q: String): List<FeatureStep> {
        // Normalizes the query by trimming and lowercasing it. The contains calls below already
        // ignore case, so the trim is what actually changes the result for padded input.
        val t = q.trim().lowercase()
        // Queries shorter than two characters after trimming return an empty list. As a result,
        // single-digit step numbers such as 0 can never be found by number.
        if (t.length < 2) return emptyList()
        // A step matches if any of its four texts contains the query, or if its number equals the
        // query exactly. For example, "10" returns step 10 by number plus step 75, whose English
        // body contains "10:00". Results keep FEATURE_STEPS order.
        return FEATURE_STEPS.filter {
            it.titleFa.contains(t, true) || it.titleEn.contains(t, true) ||
            it.bodyFa.contains(t, true) || it.bodyEn.contains(t, true) ||
            it.n.toString() == t
        }
    }

    /**
     * Command counterpart of searchSteps. It applies the same two-character minimum and does
     * case-insensitive substring matching over six text fields, with no number match.
     */
    fun searchCmds(q: String): List<CmdDoc> {
        val t = q.trim().lowercase()
        if (t.length < 2) return emptyList()
        // filter keeps CMD_LIST order. For example, "exclude" returns the five exclude entries in
        // the order they are declared.
        return CMD_LIST.filter {
            it.cmd.contains(t, true) || it.example.contains(t, true) ||
            it.titleFa.contains(t, true) || it.titleEn.contains(t, true) ||
            it.descFa.contains(t, true) || it.descEn.contains(t, true)
        }
    }

    /**
     * Rebuilds the whole tutorial inside container in the chosen language. The card order is
     * fixed: intro, one card per feature step, manual, proxy examples, six section cards,
     * architecture overview, usage guide, command header, then one card per command.
     */
    fun populateTutorial(container: LinearLayout, isEnglish: Boolean) {
        // All views are created from the container's own context, so the clipboard and toasts
        // below use that same context.
        val ctx = container.context
        // Clearing first means a second call, for example after switching language, replaces the
        // tutorial instead of appending another copy beneath it.
        container.removeAllViews()

        val zeroCard = createGlassCard(ctx)
        // The intro card's title and body are chosen inline by isEnglish, like every other fixed
        // text in this method.
        zeroCard.addView(createCardTitle(ctx, if (isEnglish) "0 → 100 · every feature" else "۰ تا ۱۰۰ · همه امکانات"))
        zeroCard.addView(createCardBody(ctx, if (isEnglish)
            "Numbered path. Use header 🔎 to jump. Best VIP server = CMD best server."
        else
            "مسیر شماره‌دار. با 🔎 هدر بپر. بهترین سرور VIP = دستور best server."))
        container.addView(zeroCard)

        // Adds one card per entry of FEATURE_STEPS. The step's n is shown as a prefix, e.g. "75.
        // City & weather", so the labels are the stored numbers and not list positions.
        for (s in FEATURE_STEPS) {
            val card = createGlassCard(ctx)
            val t = if (isEnglish) s.titleEn else s.titleFa
            val b = if (isEnglish) s.bodyEn else s.bodyFa
            card.addView(createCardTitle(ctx, "${s.n}. $t"))
            card.addView(createCardBody(ctx, b))
            // Cards are appended directly, so the screen shows steps in the order they are
            // declared.
            container.addView(card)
        }

        // 🔹 FULL APP MANUAL — one-tap copy (English / Persian)
        val manualCard = createGlassCard(ctx)
        manualCard.addView(createCardTitle(ctx,
            if (isEnglish) "📖 FULL NERD_V MANUAL (copy-ready)"
            else "📖 راهنمای کامل NERD_V (قابل کپی)"))
        // This button copies the manual in the screen's current language by passing isEnglish to
        // AppManual.copyFull.
        val btnCopyAll = Button(ctx).apply {
            text = if (isEnglish) "Copy entire manual (EN)" else "کپی کل راهنما (فارسی)"
            textSize = 12f
            setTextColor(0xFF05121D.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFF00E5FF.toInt())
            setOnClickListener { AppManual.copyFull(ctx, isEnglish) }
            // LayoutParams(-1, -2) stands for MATCH_PARENT width and WRAP_CONTENT height. The
            // margins separate the two stacked buttons.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 10; bottomMargin = 8 }
        }
        // This button always passes false, so it copies the Persian manual even on the English
        // screen. In Persian mode, both buttons make the same call.
        val btnCopyFa = Button(ctx).apply {
            text = "📋 کپی راهنمای فارسی (برای پست / واتساپ)"
            textSize = 12f
            setTextColor(0xFFE8FFEF.toInt())
            backgroundTintList = ColorStateList.valueOf(0xFF24303E.toInt())
            setOnClickListener { AppManual.copyFull(ctx, false) }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 6; bottomMargin = 8 }
        }
        // Buttons are added before the body, so they sit directly under the title and above the
        // long manual text.
        manualCard.addView(btnCopyAll)
        manualCard.addView(btnCopyFa)
        // The manual text from AppManual.text is also shown inline, in the screen's language,
        // below the copy buttons.
        manualCard.addView(createCardBody(ctx, AppManual.text(isEnglish)))
        container.addView(manualCard)

        // Static card of scan and proxy examples built from one concatenated string. It has no
        // copy buttons, unlike the section and command cards.
        val proxyCard = createGlassCard(ctx)
        proxyCard.addView(createCardTitle(ctx,
            if (isEnglish) "🛰 PROXY + NEW SERVER (examples)"
            else "🛰 پروکسی + سرور جدید (با مثال)"))
        proxyCard.addView(createCardBody(ctx,
            if (isEnglish)
                "scan auto\n  → hunt public lists + last saved range. Greens print live.\n\n" +
                "scan 1.2.3.0/24 8080,3128,1080\n  → line-by-line TCP probe. First green is auto-saved.\n\n" +
                "scan last\n  → repeat the saved range.\n\n" +
                "proxy list\n  → show greens with index.\n\n" +
                "proxy run 1 dns\n  → SET AND RUN green #1 as VPN DNS path.\n\n" +
                "proxy run 1 browser\n  → SET AND RUN on the in-app browser.\n\n" +
                "proxy rotate 1m\n  → change green every minute (1s / 1m / 1h / off).\n\n" +
                "ping all\n  → test curated gates (latency).\n\n" +
                "rotate\n  → drop current VPN gate, next live server.\n\n" +
                "auto-heal (Settings)\n  → if send/recv dies, server changes immediately.\n" +
                "  Hard connection keeps retrying like a sticky tunnel."
            else
                "scan auto\n  → لیست عمومی + آخرین رنج ذخیره‌شده. سبزها همان لحظه چاپ می‌شوند.\n\n" +
                "scan 1.2.3.0/24 8080,3128,1080\n  → اسکن خط‌به‌خط. اولین سبز ذخیره می‌شود.\n\n" +
                "scan last\n  → همان رنج ذخیره‌شده را دوباره می‌زند.\n\n" +
                "proxy list\n  → لیست سبزها با شماره.\n\n" +
                "proxy run 1 dns\n  → SET AND RUN شماره ۱ روی مسیر DNS فیلترشکن.\n\n" +
                "proxy run 1 browser\n  → همان پروکسی روی مرورگر داخل اپ.\n\n" +
                "proxy rotate 1m\n  → هر دقیقه سبز عوض شود (1s / 1m / 1h / off).\n\n" +
                "ping all\n  → تست پینگ گیت‌های curated.\n\n" +
                "rotate\n  → گیت فعلی را رها کن، سرور زنده بعدی.\n\n" +
                "ترمیم خودکار (تنظیمات ⚙)\n  → اگر send/recv قطع شد، سرور همان لحظه عوض می‌شود.\n" +
                "  ضدقطع مثل تونل چسبان دوباره وصل می‌کند."
        ))
        // The proxy card is placed after the manual and before the section cards.
        container.addView(proxyCard)

        // Quick-reference section cards with copyable commands
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "🔐 VPN" else "🔐 فیلترشکن",
            if (isEnglish) "Connect ring · modes · ping · rotate · hard connect anti-DC." else "حلقه اتصال · حالت‌ها · پینگ · rotate · ضدقطعی hard connect.",
            listOf("ping all", "rotate", "hard connect on", "my ip"))
        // The section call order here fixes the on-screen order of the six section cards.
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "🎵 Media play" else "🎵 پخش مدیا",
            if (isEnglish) "Media Hub search, player, podcasts, local files." else "جستجوی Media Hub، پلیر، پادکست، فایل لوکال.",
            listOf("play", "podcast list", "podcast play bplus"))
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "📺 TV & Radio" else "📺 تلویزیون و رادیو",
            if (isEnglish) "Premium satellite / diaspora TV + Radio chip." else "تی‌وی ماهواره/دیاسپورا (Premium) + چیپ Radio.",
            listOf("tv list", "tv play 3", "radio list", "radio play rj"))
        // The blurb is chosen by language, but the command strings are the same in both languages.
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "👑 VIP activate" else "👑 فعال‌سازی VIP",
            if (isEnglish) "Register → paste 8-char email VIP code (or JWT). No inbox mail. Master Pass for owner."
            else "ثبت‌نام → کد ۸ رقمی VIP (یا JWT). ایمیل اینباکس نداریم. Master Pass برای صاحب.",
            listOf("rewards", "refer code", "level"))
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "✉ Agent verify" else "✉ تأیید ایجنت",
            if (isEnglish) "Optional WhatsApp Agent code. VIP 8-char code already verifies + activates."
            else "اختیاری از واتساپ ایجنت. کد ۸ رقمی VIP خودش تأیید + فعال‌سازی است.",
            listOf("verify"))
        // The last section card lists four strings, each of which becomes its own copy row.
        populateSection(ctx, container, isEnglish,
            if (isEnglish) "🔍 Discover Hub" else "🔍 هاب کشف",
            if (isEnglish) "Did You Know, Farsi news RSS, App Finder, games, gold/FX. Free limited · VIP full."
            else "آیا می‌دانید، اخبار فارسی، یابنده اپ، گیم، طلا و ارز. رایگان محدود · VIP کامل.",
            listOf("discover", "dyk", "discover iran", "discover apps"))
        // The overview, guide and command-header cards are plain title-plus-body cards with fixed
        // bilingual text. They have no interaction.
        val overviewCard = createGlassCard(ctx)
        val tvOvTitle = createCardTitle(ctx, if (isEnglish) "🌟 APP ARCHITECTURE & OVERVIEW" else "🌟 معماری و معرفی برنامه")
        val tvOvDesc = createCardBody(ctx, if (isEnglish) {
            "NERD_V is a multi-engine circumvention and media suite engineered for peak performance and resilience in restricted network environments:\n\n" +
            "• Dual-Engine Core: SOCKS5 & tun2socks high-throughput pipeline decoupled from slow userspace bridges.\n" +
            "• 4 Specialized Modes: Free Public, Gaming VIP (<50ms), Download VIP (10Gbps pipes), and Emergency Shield (Anti-Blackout Cloud Fronting).\n" +
            "• Universal Media Hub: Instant search across 7 top Iranian music archives & YouTube with 8-channel Mini-IDM download queue.\n" +
            "• Split Tunneling: Kernel-level app bypass for banking, ride-sharing, and domestic services."
        } else {
            "برنامه NERD_V یک ابزار چندمنظوره فوق‌پیشرفته است که برای عبور پایدار از شدیدترین محدودیت‌های اینترنت و ارائه نهایت سرعت طراحی شده است:\n\n" +
            "• معماری دوموتوره: تونل مستقیم SOCKS5 با شتاب‌دهنده tun2socks بدون افت سرعت.\n" +
            "• ۴ حالت عملیاتی: عمومی رایگان، گیمینگ اختصاصی (زیر ۵۰ms)، دانلود ۱۰ گیگابیت و سپر اضطراری ضد قطعی ملی.\n" +
            "• موتور جامع مدیا و دانلود: جستجوی ترانه، خواننده و لیریک در ۷ سایت معتبر و یوتیوب + دانلود منیجر ۸ کاناله توربو.\n" +
            "• دور زدن اپ‌های داخلی (Split Tunneling): استفاده مستقیم برنامه‌های بانکی و اسنپ بدون فیلترشکن."
        })
        overviewCard.addView(tvOvTitle)
        overviewCard.addView(tvOvDesc)
        // Added after the six section cards, before the usage guide.
        container.addView(overviewCard)

        val guideCard = createGlassCard(ctx)
        val tvGuideTitle = createCardTitle(ctx, if (isEnglish) "🕹️ STEP-BY-STEP USAGE GUIDE" else "🕹️ راهنمای گام‌به‌گام کار با برنامه")
        val tvGuideDesc = createCardBody(ctx, if (isEnglish) {
            "1. Connect Button: Tap the large circular neon ring in the center to establish or sever the encrypted tunnel.\n\n" +
            "2. Mode Selection: Use the top pills to switch between Free Public, Gaming VIP, Download VIP, or Emergency Shield. The tunnel auto-reconnects with optimized routing.\n\n" +
            "3. Server Selection: Tap '⚡ Auto (Best Route)' to open the server picker dialog with real-time ping data across Istanbul, Dubai, Frankfurt, Helsinki, and US nodes.\n\n" +
            "4. Split Tunneling: Tap the 'SPLIT TUNNELING' card. You can toggle off VPN for specific apps or tap '🇮🇷 Auto-Bypass Iranian Apps' to exclude all domestic banking apps with one touch.\n\n" +
            "5. Media Search: Switch to the 'Media Hub' tab. Type any song title, singer, or even a snippet of lyrics. Choose 128k, 320k, or HD video download into your queue.\n\n" +
            "6. Downloads Queue: Switch to 'Downloads' tab to monitor transfer rates, pause/resume downloads, or process 50+ tracks sequentially in background."
        } else {
            "۱. دکمه اتصال دایره‌ای: با لمس حلقه نئونی مرکز صفحه، اتصال امن و رمزنگاری‌شده برقرار یا قطع می‌شود.\n\n" +
            "۲. انتخاب حالت (Mode): از نوار بالای صفحه بین ۴ حالت عمومی، گیمینگ، دانلود و سپر اضطراری سوئیچ کنید تا مسیر بهینه اعمال شود.\n\n" +
            "۳. انتخاب سرور: با لمس کارت سرور، لیست کشورها (ترکیه، امارات، آلمان، فنلاند، آمریکا) به همراه پینگ زنده باز می‌شود.\n\n" +
            "۴. دور زدن اپ‌های ایرانی (Split Tunneling): روی کارت Split Tunneling بزنید و اسنپ یا بانک‌ها را تیک بزنید؛ یا با یک کلیک روی 'انتخاب خودکار اپ‌های ایرانی' تمام بانک‌ها را بدون فیلترشکن کنید.\n\n" +
            "۵. جستجوی موزیک و لیریک: به تب 'Media Hub' بروید. نام آهنگ، خواننده یا یک خط از متن ترانه را تایپ کنید و کیفیت ۱۲۸، ۳۲۰ یا ویدیو را انتخاب کنید.\n\n" +
            "۶. صف دانلود (Mini-IDM): در تب 'Downloads' سرعت لحظه‌ای، توقف/ادامه و دانلود خودکار پشت سر هم فایل‌ها را مدیریت کنید."
        })
        guideCard.addView(tvGuideTitle)
        guideCard.addView(tvGuideDesc)
        // The guide card is added before the command header, so the per-command cards always come
        // last.
        container.addView(guideCard)

        // Header card introducing the per-command cards that follow. Its text refers to the copy
        // buttons those cards carry.
        val cmdHeaderCard = createGlassCard(ctx)
        val tvCmdTitle = createCardTitle(ctx, if (isEnglish) "💻 TERMINAL & CHAT COMMANDS (CMDs)" else "💻 راهنمای کامل دستورات ترمینال و چت")
        val tvCmdSub = createCardBody(ctx, if (isEnglish) {
            "You can execute any of the following commands directly inside the VIP Chat or the status console. Tap 'Copy' on any card to copy the exact syntax:"
        } else {
            "شما می‌توانید تمامی دستورات زیر را مستقیماً در چت VIP یا کنسول وضعیت ارسال کنید. برای راحتی، با زدن دکمه 'کپی دستور' نمونه آماده را در کلیپ‌بورد کپی کنید:"
        })
        cmdHeaderCard.addView(tvCmdTitle)
        cmdHeaderCard.addView(tvCmdSub)
        container.addView(cmdHeaderCard)

        // Adds one card per CmdDoc in CMD_LIST order. Each card holds a title row with a copy
        // button, a monospace example line and the description.
        for (cmd in CMD_LIST) {
            val card = createGlassCard(ctx)
            val titleText = if (isEnglish) cmd.titleEn else cmd.titleFa
            val descText = if (isEnglish) cmd.descEn else cmd.descFa

            // Card Top Row: Title & Copy Button
            val rowTop = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // The title uses a gold color and a lightning prefix instead of createCardTitle, so
            // command cards look different from the other cards.
            val tvTitle = TextView(ctx).apply {
                text = "⚡ $titleText"
                setTextColor(0xFFFFD700.toInt()) // Bright Gold
                textSize = 12.5f
                typeface = Typeface.DEFAULT_BOLD
                // Width 0 with weight 1 lets the title take all the space the button leaves, which
                // keeps the button pinned at the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Compact copy button with its own tint and text color, sized to fit beside the title.
            val btnCopy = Button(ctx).apply {
                text = if (isEnglish) "Copy CMD" else "کپی دستور"
                textSize = 10f
                setPadding(16, 0, 16, 0)
                backgroundTintList = ColorStateList.valueOf(0xFF192A20.toInt())
                setTextColor(0xFF00FF88.toInt())
                // Height is 32 dp converted to pixels using the screen density, e.g. 64 px at
                // density 2.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (32 * ctx.resources.displayMetrics.density).toInt()
                )
                setOnClickListener {
                    // Each listener captures the cmd of its own loop iteration, so every button
                    // copies its own command.
                    copyCommand(ctx, cmd, isEnglish, it)
                }
            }
            // Title then button in a horizontal row, so the button appears to the right of the
            // title.
            rowTop.addView(tvTitle)
            rowTop.addView(btnCopy)
            card.addView(rowTop)

            // Command Example Box (Terminal Syntax view)
            val codeBox = TextView(ctx).apply {
                // The backslash stops Kotlin from treating $ as a template. The "$ " prompt is
                // only displayed; copyCommand copies the example without it.
                text = "\$ ${cmd.example}"
                setTextColor(0xFF00E5FF.toInt()) // Vivid Cyan
                textSize = 12f
                // Monospace text on a dark background makes the example read as terminal input.
                typeface = Typeface.MONOSPACE
                setBackgroundColor(0xFF0A101C.toInt())
                setPadding(20, 12, 20, 12)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.topMargin = 16
                layoutParams = lp
            }
            // The example box sits between the title row and the description.
            card.addView(codeBox)

            // Card Description
            val tvDesc = createCardBody(ctx, descText)
            (tvDesc.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 12
            card.addView(tvDesc)

            // Each finished command card is appended after the previous one, ending the tutorial
            // with the last CMD_LIST entry.
            container.addView(card)
        }
    }

    /**
     * Adds one card with a title, a body and one row per command string. Each row shows the string
     * after a prompt, with a button that copies exactly that string.
     */
    private fun populateSection(
        ctx: Context,
        container: LinearLayout,
        isEnglish: Boolean,
        title: String,
        body: String,
        cmds: List<String>
    ) {
        val card = createGlassCard(ctx)
        card.addView(createCardTitle(ctx, title))
        card.addView(createCardBody(ctx, body))

        // Nested command row horizontal structure
        for (c in cmds) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The 8 px top padding spaces successive command rows apart inside the card.
                setPadding(0, 8, 0, 0)
            }
            val tv = TextView(ctx).apply {
                // The prompt prefix is display-only; the copy below uses c without it.
                text = "\$ $c"
                setTextColor(0xFF00E5FF.toInt())
                textSize = 12f
                typeface = Typeface.MONOSPACE
                // Weighted zero-width text fills the row so the copy button stays at its end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val copy = Button(ctx).apply {
                text = if (isEnglish) "Copy" else "کپی"
                setOnClickListener {
                    // The clipboard comes from the same context that built the views. "cmd" is the
                    // clip's label; the copied text is the bare string c.
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("cmd", c))
                    // A short toast confirms the copy and echoes the copied text in the screen's
                    // language.
                    Toast.makeText(ctx, if (isEnglish) "Copied: $c" else "کپی شد: $c", Toast.LENGTH_SHORT).show()
                }
            }
            row.addView(tv)
            row.addView(copy)
            card.addView(row)
        }

        // The section card is attached to the container only after all of its rows are built.
        container.addView(card)
    }

    /**
     * Copies the command's example instead of its cmd field. For "exclude add <package>", the
     * clipboard therefore receives the filled-in sample with a concrete package name rather than
     * the placeholder.
     */
    private fun copyCommand(ctx: Context, cmd: CmdDoc, isEnglish: Boolean, view: View) {
        // Uses the same clipboard path as populateSection, so both kinds of copy behave alike.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("cmd", cmd.example))
        val msg = if (isEnglish) "Command copied: ${cmd.example}" else "دستور کپی شد: ${cmd.example}"
        // The toast repeats the copied example so the user can see exactly what was placed on the
        // clipboard.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
}
