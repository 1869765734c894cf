/*
 * LiveTvManager keeps a fixed, in-memory catalogue of live HLS channels and answers lookups
 * against it. Every query reads SATELLITE_CHANNELS. ALL_CHANNELS is a lazy alias of that same
 * list, and the domestic list is empty. uniquePlayUrls builds a channel's ordered list of
 * addresses to try and drops any address that another channel also lists. search ranks channels by
 * summing searchScore points for each query token, and findChannel tries a channel number first,
 * then the best search hit, then a substring scan. Nothing is changed after the object is
 * initialised, so the public functions need no particular call order.
 */
package com.telnefen.vpnpro

/**
 * 🌐 Live TV — فهرست کانال‌ها
 *
 * DOMESTIC  = خالی
 * SATELLITE = همه کانال‌ها (هر کانال یک لینک اصلی و در صورت وجود چند لینک پشتیبان)
 */
object LiveTvManager {

    // فقط کانال‌های ماهواره‌ای داریم؛ دامستیک لیست جدا ندارد.
    val DOMESTIC_CHANNELS: List<TvChannel> = emptyList()

    /**
     * The order of the entries matters. search breaks score ties by keeping this order, and
     * findChannel returns the first entry whose number matches. The numbers are not in ascending
     * order (105 and 106 come before 103, 104 and 10), but each number appears only once among
     * these entries. Many streamUrl values are shared between entries, which is why uniquePlayUrls
     * filters them. gemOnetv, gemCf and GEM_REF are used here before their declarations. This
     * works because they are functions or const values, which don't depend on the order in which
     * the object's properties are initialised. A plain val used here would still be null at this
     * point.
     */
    val SATELLITE_CHANNELS: List<TvChannel> = listOf(

        // ── 🎵 موزیک ──
        TvChannel(
            id = "rj_tv",
            number = 1,
            nameFa = "رادیو جوان تی‌وی (RTV)",
            nameEn = "Radio Javan TV",
            category = "موسیقی",
            quality = "1080p",
            streamUrl = "https://rjtvhls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎵",
            altUrls = listOf(
                "https://radio.sr-api.ir/hls/stream.m3u8"
            )
        ),
        TvChannel(
            id = "pmc",
            number = 2,
            nameFa = "پی‌ام‌سی",
            nameEn = "PMC",
            category = "موسیقی",
            quality = "HD",
            streamUrl = "https://pmchls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎧"
        ),
        TvChannel(
            id = "pmc_royale",
            number = 3,
            nameFa = "پی‌ام‌سی رویال",
            nameEn = "PMC Royale",
            category = "موسیقی",
            quality = "1080p",
            streamUrl = "https://pmcrohls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "👑"
        ),
        TvChannel(
            id = "asil_tv",
            number = 4,
            nameFa = "اصیل تی‌وی",
            nameEn = "Asil TV",
            category = "موسیقی",
            quality = "HD",
            streamUrl = "https://live.asil.tv/asiltv/index.m3u8",
            isVip = true,
            emoji = "🎸"
        ),

        // ── 🌙 اسلامی / خبر ──
        TvChannel(
            id = "al_alam",
            number = 89,
            nameFa = "العالم",
            nameEn = "Al Alam",
            category = "اخبار / اسلامی",
            quality = "HD",
            streamUrl = "https://live2.alalam.ir/alalam.m3u8",
            isVip = true,
            emoji = "🌙"
        ),
        TvChannel(
            id = "irinn",
            number = 90,
            nameFa = "خبر جمهوری اسلامی (IRINN)",
            nameEn = "IRINN",
            category = "اخبار ایران",
            quality = "SD",
            streamUrl = "http://185.9.2.18/chid_926/index.m3u8",
            isVip = true,
            emoji = "🇮🇷"
        ),
        TvChannel(
            id = "hispantv",
            number = 91,
            nameFa = "هیسپن‌تی‌وی",
            nameEn = "HispanTV",
            category = "اخبار / اسلامی",
            quality = "HD",
            streamUrl = "https://live.presstv.ir/hls/hispantv.m3u8",
            isVip = true,
            emoji = "📺"
        ),
        TvChannel(
            id = "ifilm_arabic",
            number = 92,
            nameFa = "آی‌فیلم عربی",
            nameEn = "iFilm Arabic",
            category = "فیلم اسلامی",
            quality = "HD",
            streamUrl = "https://live.presstv.ir/hls/ifilmar.m3u8",
            isVip = true,
            emoji = "🎬"
        ),
        TvChannel(
            id = "ifilm_2",
            number = 93,
            nameFa = "آی‌فیلم ۲",
            nameEn = "iFilm 2",
            category = "فیلم و سریال ایران",
            quality = "HD",
            streamUrl = "https://live.presstv.ir/hls/ifilm2.m3u8",
            isVip = true,
            emoji = "🎥"
        ),
        TvChannel(
            id = "ifilm_english",
            number = 94,
            nameFa = "آی‌فیلم انگلیسی",
            nameEn = "iFilm English",
            category = "فیلم ایران",
            quality = "HD",
            streamUrl = "https://live.presstv.ir/hls/ifilmen.m3u8",
            isVip = true,
            emoji = "🎞️"
        ),
        TvChannel(
            id = "al_jazeera_en",
            number = 105,
            nameFa = "الجزیره انگلیسی",
            nameEn = "Al Jazeera English",
            category = "اخبار",
            quality = "HD",
            streamUrl = "https://live-hls-web-aje.getaj.net/AJE/index.m3u8",
            isVip = true,
            emoji = "🌐"
        ),
        TvChannel(
            id = "al_jazeera_ar",
            number = 106,
            nameFa = "الجزیره عربی",
            nameEn = "Al Jazeera Arabic",
            category = "اخبار",
            quality = "HD",
            streamUrl = "https://live-hls-web-aja.getaj.net/AJA/index.m3u8",
            isVip = true,
            emoji = "📡"
        ),

        // ── 🌟 Gem TV ──
        TvChannel(
            id = "farsi1",
            number = 103,
            nameFa = "فارسی وان",
            nameEn = "Farsi1",
            category = "سریال / ماهواره",
            quality = "HD",
            streamUrl = "https://onehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "1️⃣",
            altUrls = listOf(
                gemOnetv("gemdrama"),
                gemCf("gem_drama")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "mbc_persia",
            number = 104,
            nameFa = "ام‌بی‌سی پرشیا",
            nameEn = "MBC Persia",
            category = "سرگرمی / ماهواره",
            quality = "HD",
            streamUrl = "https://euhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📺",
            altUrls = listOf(
                "https://twohls.persiana.live/hls/stream.m3u8",
                gemOnetv("gementertainment")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_tv",
            number = 10,
            nameFa = "جم تی‌وی",
            nameEn = "GEM TV",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "💎",
            altUrls = listOf(
                "https://stream-cdn.gemonline.tv/live/gem/index.m3u8",
                gemOnetv("gem"),
                gemCf("gem_tv")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_drama",
            number = 11,
            nameFa = "جم دراما",
            nameEn = "GEM Drama",
            category = "جم / سریال",
            quality = "HD",
            streamUrl = "https://onehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎭",
            altUrls = listOf(
                gemOnetv("gemdrama"),
                gemOnetv("gemdramaplus"),
                gemCf("gem_drama")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_series",
            number = 12,
            nameFa = "جم سریال",
            nameEn = "GEM Series",
            category = "جم / سریال",
            quality = "HD",
            streamUrl = "https://onehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📺",
            altUrls = listOf(
                gemOnetv("gemseriesplus"),
                gemCf("gem_series")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_film",
            number = 13,
            nameFa = "جم فیلم",
            nameEn = "GEM Film",
            category = "جم / فیلم",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎬",
            altUrls = listOf(
                gemOnetv("gemfilm"),
                gemCf("gem_film")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_classic",
            number = 14,
            nameFa = "جم کلاسیک",
            nameEn = "GEM Classic",
            category = "جم / فیلم",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎞️",
            altUrls = listOf(
                "https://noshls.persiana.live/hls/stream.m3u8",
                gemOnetv("gemclassic"),
                gemCf("gem_classic")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_comedy",
            number = 15,
            nameFa = "جم کمدی",
            nameEn = "GEM Comedy",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://comedyhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "😂",
            altUrls = listOf(
                gemOnetv("gemcomedy"),
                gemCf("gem_comedy")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_bollywood",
            number = 16,
            nameFa = "جم بالیوود",
            nameEn = "GEM Bollywood",
            category = "جم / فیلم",
            quality = "HD",
            streamUrl = "https://latinohls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🇮🇳",
            altUrls = listOf(
                "https://cinehls.persiana.live/hls/stream.m3u8",
                gemOnetv("gembollywood"),
                gemCf("gem_bollywood")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_junior",
            number = 17,
            nameFa = "جم جونیور (کارتون)",
            nameEn = "GEM Junior Cartoon",
            category = "کودک / کارتون",
            quality = "HD",
            streamUrl = "https://junhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🧒",
            altUrls = listOf(
                "https://familyhls.persiana.live/hls/stream.m3u8",
                gemOnetv("gemjunior"),
                gemOnetv("gemkids"),
                gemCf("gem_junior")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_life",
            number = 18,
            nameFa = "جم لایف",
            nameEn = "GEM Life",
            category = "جم / لایف‌استایل",
            quality = "HD",
            streamUrl = "https://familyhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🌿",
            altUrls = listOf(
                gemOnetv("gemlife"),
                gemCf("gem_life")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_food",
            number = 19,
            nameFa = "جم فود",
            nameEn = "GEM Food",
            category = "جم / لایف‌استایل",
            quality = "HD",
            streamUrl = "https://familyhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🍲",
            altUrls = listOf(
                gemOnetv("gemfood"),
                gemCf("gem_food")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_fit",
            number = 20,
            nameFa = "جم فیت",
            nameEn = "GEM Fit",
            category = "جم / ورزش",
            quality = "HD",
            streamUrl = "https://fighthls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "💪",
            altUrls = listOf(
                gemOnetv("gemfit"),
                gemCf("gem_fit")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_nature",
            number = 21,
            nameFa = "جم نیچر",
            nameEn = "GEM Nature",
            category = "جم / مستند",
            quality = "HD",
            streamUrl = "https://scihls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🌍",
            altUrls = listOf(
                gemOnetv("gemnature"),
                gemCf("gem_nature"),
                gemCf("nature")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_rubix",
            number = 22,
            nameFa = "جم روبیکس",
            nameEn = "GEM Rubix",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://euhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🧩",
            altUrls = listOf(
                gemOnetv("gemrubix"),
                gemOnetv("gemrubixplus"),
                gemCf("rubix")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_river",
            number = 23,
            nameFa = "جم ریور",
            nameEn = "GEM River",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://twohls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🌊",
            altUrls = listOf(
                gemOnetv("gemriver"),
                gemOnetv("gemriverplus"),
                gemCf("river")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_onyx",
            number = 24,
            nameFa = "جم اونیکس",
            nameEn = "GEM Onyx",
            category = "جم / فیلم",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🖤",
            altUrls = listOf(
                gemOnetv("gemonyx"),
                gemCf("onyx")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_pixel",
            number = 25,
            nameFa = "جم پیکسل",
            nameEn = "GEM Pixel",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://glserver1.tamashaland.com/live/aBCH96886YznRbGOiqTnnQ__/stream_0.m3u8",
            isVip = true,
            emoji = "✨",
            altUrls = listOf(
                gemOnetv("gempixel")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_entertainment",
            number = 26,
            nameFa = "جم اینترتینمنت",
            nameEn = "GEM Entertainment",
            category = "جم / سرگرمی",
            quality = "HD",
            streamUrl = "https://euhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎉",
            altUrls = listOf(
                gemOnetv("gementertainment"),
                gemOnetv("gemtvplus"),
                gemOnetv("gem24b")
            ),
            referer = GEM_REF
        ),
        TvChannel(
            id = "gem_mifa",
            number = 27,
            nameFa = "جم میفا",
            nameEn = "GEM Mifa",
            category = "جم / فیلم",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎥",
            altUrls = listOf(
                gemOnetv("gemmifa"),
                gemOnetv("gemmifaplus")
            ),
            referer = GEM_REF
        ),

        // ── 📰 اخبار ──
        TvChannel(
            id = "iran_intl",
            number = 30,
            nameFa = "ایران اینترنشنال",
            nameEn = "Iran International",
            category = "اخبار",
            quality = "1080p",
            streamUrl = "https://hlspackager.akamaized.net/live/DB/IRAN_INTERNATIONAL/HLS/IRAN_INTERNATIONAL.m3u8",
            isVip = true,
            emoji = "📰",
            altUrls = listOf(
                "https://live.livetvstream.co.uk/LS-63503-4/index.m3u8",
                "https://dev-live.livetvstream.co.uk/LS-63503-4/index.m3u8"
            )
        ),
        TvChannel(
            id = "voa_persian",
            number = 31,
            nameFa = "صدای آمریکا فارسی",
            nameEn = "VOA Persian",
            category = "اخبار",
            quality = "1080p",
            streamUrl = "https://voa-ingest.akamaized.net/hls/live/2033876/tvmc07/playlist.m3u8",
            isVip = true,
            emoji = "🇺🇸"
        ),
        TvChannel(
            id = "itn_tv",
            number = 32,
            nameFa = "آی‌تی‌ان",
            nameEn = "TV ITN",
            category = "اخبار / دیاسپورا",
            quality = "HD",
            streamUrl = "https://itnhls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📡"
        ),
        TvChannel(
            id = "oitn_tv",
            number = 33,
            nameFa = "اوآی‌تی‌ان",
            nameEn = "OITN",
            category = "اخبار / دیاسپورا",
            quality = "HD",
            streamUrl = "https://oitnhls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🛰️"
        ),
        TvChannel(
            id = "shabakeh7",
            number = 34,
            nameFa = "شبکه ۷",
            nameEn = "Shabakeh 7",
            category = "دیاسپورا",
            quality = "HD",
            streamUrl = "https://sh7hls.wns.live/hls/stream.m3u8",
            isVip = true,
            emoji = "7️⃣"
        ),
        TvChannel(
            id = "manoto",
            number = 35,
            nameFa = "من‌وتو",
            nameEn = "Manoto TV",
            category = "سرگرمی / دیاسپورا",
            quality = "HD",
            streamUrl = "https://onehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🟣",
            altUrls = listOf(
                "https://euhls.persiana.live/hls/stream.m3u8",
                gemOnetv("manototv")
            ),
            referer = "https://onetv.app/"
        ),
        TvChannel(
            id = "press_tv",
            number = 36,
            nameFa = "پرس تی‌وی",
            nameEn = "Press TV",
            category = "اخبار",
            quality = "720p",
            streamUrl = "https://live.presstv.ir/hls/presstv.m3u8",
            isVip = true,
            emoji = "🗞️",
            altUrls = listOf(
                "https://cdnlive.presstv.ir/live/smil:live.smil/playlist.m3u8",
                "https://cloud.odysee.live/content/26bcbcc342a5b143578f27dbfaf000201f06e417/master.m3u8"
            )
        ),
        TvChannel(
            id = "nic_tv",
            number = 37,
            nameFa = "کنگره ملی ایرانیان تی‌وی",
            nameEn = "National Iranian Congress TV",
            category = "دیاسپورا",
            quality = "HD",
            streamUrl = "https://tv.iraniancongress.com/stream/tv.m3u8",
            isVip = true,
            emoji = "🌍"
        ),

        // ── 🔮 Persiana (ماهواره‌ای) ──
        TvChannel(
            id = "persiana_cinema",
            number = 40,
            nameFa = "پرشین سینما",
            nameEn = "Persiana Cinema",
            category = "پرشین / فیلم",
            quality = "HD",
            streamUrl = "https://cinehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎥"
        ),
        TvChannel(
            id = "persiana_series",
            number = 41,
            nameFa = "پرشین سریال",
            nameEn = "Persiana Series",
            category = "پرشین / سریال",
            quality = "HD",
            streamUrl = "https://onehls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📺"
        ),
        TvChannel(
            id = "persiana_iranian",
            number = 42,
            nameFa = "پرشین ایرانیان",
            nameEn = "Persiana Iranian",
            category = "پرشین / فارسی",
            quality = "HD",
            streamUrl = "https://irhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🇮🇷",
            altUrls = listOf(
                "https://onehls.persiana.live/hls/stream.m3u8"
            )
        ),
        TvChannel(
            id = "persiana_music",
            number = 43,
            nameFa = "پرشین موزیک",
            nameEn = "Persiana Music",
            category = "پرشین / موسیقی",
            quality = "HD",
            streamUrl = "https://musichls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎶",
            altUrls = listOf(
                "https://pmchls.wns.live/hls/stream.m3u8",
                "https://rjtvhls.wns.live/hls/stream.m3u8"
            )
        ),
        TvChannel(
            id = "persiana_comedy",
            number = 44,
            nameFa = "پرشین کمدی",
            nameEn = "Persiana Comedy",
            category = "پرشین / سرگرمی",
            quality = "HD",
            streamUrl = "https://comedyhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "😄"
        ),
        TvChannel(
            id = "persiana_family",
            number = 45,
            nameFa = "پرشین فمیلی",
            nameEn = "Persiana Family",
            category = "پرشین / خانواده",
            quality = "HD",
            streamUrl = "https://familyhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "👨‍👩‍👧"
        ),
        TvChannel(
            id = "persiana_junior",
            number = 46,
            nameFa = "پرشین جونیور",
            nameEn = "Persiana Junior",
            category = "کودک / کارتون",
            quality = "HD",
            streamUrl = "https://junhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🧸"
        ),
        TvChannel(
            id = "persiana_nostalgia",
            number = 47,
            nameFa = "پرشین نوستالژی",
            nameEn = "Persiana Nostalgia",
            category = "پرشین / کلاسیک",
            quality = "HD",
            streamUrl = "https://noshls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📼"
        ),
        TvChannel(
            id = "persiana_docs",
            number = 48,
            nameFa = "پرشین داکس",
            nameEn = "Persiana Docs",
            category = "پرشین / مستند",
            quality = "HD",
            streamUrl = "https://scihls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🔬"
        ),
        TvChannel(
            id = "persiana_fight",
            number = 49,
            nameFa = "پرشین فایت",
            nameEn = "Persiana Fight",
            category = "پرشین / ورزش",
            quality = "HD",
            streamUrl = "https://fighthls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🥊"
        ),
        TvChannel(
            id = "persiana_plus",
            number = 50,
            nameFa = "پرشین پلاس",
            nameEn = "Persiana Plus",
            category = "پرشین / سرگرمی",
            quality = "HD",
            streamUrl = "https://euhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "➕"
        ),
        TvChannel(
            id = "persiana_reality",
            number = 51,
            nameFa = "پرشین رئالیتی",
            nameEn = "Persiana Reality",
            category = "پرشین / سرگرمی",
            quality = "HD",
            streamUrl = "https://twohls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📹"
        ),
        TvChannel(
            id = "persiana_teen",
            number = 52,
            nameFa = "پرشین تین",
            nameEn = "Persiana Teen",
            category = "پرشین / جوانان",
            quality = "HD",
            streamUrl = "https://kphls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎒"
        ),
        TvChannel(
            id = "persiana_travel",
            number = 53,
            nameFa = "پرشین تراول",
            nameEn = "Persiana Travel",
            category = "پرشین / سفر",
            quality = "HD",
            streamUrl = "https://ptravelhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "✈️"
        ),
        TvChannel(
            id = "persiana_korea",
            number = 54,
            nameFa = "پرشین کره",
            nameEn = "Persiana Korea",
            category = "پرشین / آسیا",
            quality = "HD",
            streamUrl = "https://korhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🇰🇷"
        ),
        TvChannel(
            id = "persiana_turkiye",
            number = 55,
            nameFa = "پرشین ترکیه",
            nameEn = "Persiana Turkiye",
            category = "پرشین / آسیا",
            quality = "HD",
            streamUrl = "https://turkhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🇹🇷"
        ),
        TvChannel(
            id = "persiana_vibe",
            number = 56,
            nameFa = "پرشین وایب",
            nameEn = "Persiana Vibe",
            category = "پرشین / موسیقی",
            quality = "HD",
            streamUrl = "https://raphls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🔥"
        ),
        TvChannel(
            id = "persiana_folk",
            number = 57,
            nameFa = "پرشین فولک",
            nameEn = "Persiana Folk",
            category = "پرشین / موسیقی",
            quality = "HD",
            streamUrl = "https://sonhls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🎻"
        ),
        TvChannel(
            id = "persiana_medical",
            number = 58,
            nameFa = "پرشین مدیکال",
            nameEn = "Persiana Medical",
            category = "پرشین / سلامت",
            quality = "HD",
            streamUrl = "https://phd2hls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "🏥"
        ),
        TvChannel(
            id = "persiana_latino",
            number = 59,
            nameFa = "پرشین لاتینو",
            nameEn = "Persiana Latino",
            category = "پرشین / فیلم",
            quality = "HD",
            streamUrl = "https://latinohls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "💃"
        ),
        TvChannel(
            id = "channel_one",
            number = 60,
            nameFa = "چنل وان",
            nameEn = "Channel One",
            category = "دیاسپورا",
            quality = "HD",
            streamUrl = "https://pemirateshls.persiana.live/hls/stream.m3u8",
            isVip = true,
            emoji = "1️⃣"
        ),

        // ── 🎬 iFilm ──
        TvChannel(
            id = "ifilm_persian",
            number = 70,
            nameFa = "آی‌فیلم فارسی",
            nameEn = "iFilm Persian",
            category = "فیلم و سریال",
            quality = "HD",
            streamUrl = "https://live.presstv.ir/hls/ifilmfa.m3u8",
            isVip = true,
            emoji = "🎬",
            altUrls = listOf(
                "https://live.presstv.ir/hls/ifilm2.m3u8",
                "https://live.presstv.ir/hls/ifilmen.m3u8"
            )
        ),

        // ── 📦 سایر ──
        TvChannel(
            id = "box_247",
            number = 71,
            nameFa = "۲۴۷ باکس تی‌وی",
            nameEn = "247 Box TV",
            category = "سرگرمی",
            quality = "HD",
            streamUrl = "https://hls.247box.live/hls/stream.m3u8",
            isVip = true,
            emoji = "📦"
        ),
        TvChannel(
            id = "oxir_tv",
            number = 72,
            nameFa = "اکسیر تی‌وی",
            nameEn = "OXIR TV",
            category = "سرگرمی",
            quality = "HD",
            streamUrl = "https://hls.oxir.live/hls/stream.m3u8",
            isVip = true,
            emoji = "✨"
        ),
        TvChannel(
            id = "ava_family",
            number = 73,
            nameFa = "آوا فمیلی",
            nameEn = "AVA Family",
            category = "خانواده",
            quality = "HD",
            streamUrl = "https://familyhls.avatv.live/hls/stream.m3u8",
            isVip = true,
            emoji = "👨‍👩‍👧"
        ),
        TvChannel(
            id = "yourtime_tv",
            number = 74,
            nameFa = "یور تایم تی‌وی",
            nameEn = "YourTime TV",
            category = "سرگرمی",
            quality = "HD",
            streamUrl = "https://hls.yourtime.live/hls/stream.m3u8",
            isVip = true,
            emoji = "⏰",
            altUrls = listOf(
                "https://live.yourtime.tv/hls/stream.m3u8"
            )
        ),
        TvChannel(
            id = "mihan_tv",
            number = 75,
            nameFa = "میهن تی‌وی",
            nameEn = "Mihan TV",
            category = "دیاسپورا",
            quality = "HD",
            streamUrl = "https://iptv.mihantv.com/mihantv/playlist.m3u8",
            isVip = true,
            emoji = "🟢"
        ),
        TvChannel(
            id = "payvand_tv",
            number = 76,
            nameFa = "پیوند تی‌وی",
            nameEn = "Payvand TV",
            category = "دیاسپورا",
            quality = "720p",
            streamUrl = "https://uni6rtmp.tulix.tv/ucur1/Payvand/playlist.m3u8",
            isVip = true,
            emoji = "💫"
        ),
        TvChannel(
            id = "hodhod_tv",
            number = 77,
            nameFa = "هدهد فارسی",
            nameEn = "HodHod Farsi TV",
            category = "کودک",
            quality = "1080p",
            streamUrl = "https://northtelecom.b-cdn.net/hodhodtv.m3u8",
            isVip = true,
            emoji = "🐦"
        ),
        TvChannel(
            id = "afn_tv",
            number = 78,
            nameFa = "ای‌اف‌ان تی‌وی",
            nameEn = "AFN TV",
            category = "سرگرمی",
            quality = "HD",
            streamUrl = "https://bozztv.com/1gbw5/tintv2/tintv2/playlist.m3u8",
            isVip = true,
            emoji = "📻"
        ),

        // ── 🌐 بین‌المللی ──
        TvChannel(
            id = "al_wilayah",
            number = 84,
            nameFa = "الولایه",
            nameEn = "Al Wilayah",
            category = "اخبار / اسلامی",
            quality = "720p",
            streamUrl = "https://nl.livekadeh.com/hls2/alwilayah_tv.m3u8",
            isVip = true,
            emoji = "🌙"
        ),
        TvChannel(
            id = "press_tv_fr",
            number = 85,
            nameFa = "پرس تی‌وی فرانسوی",
            nameEn = "Press TV French",
            category = "اخبار",
            quality = "1080p",
            streamUrl = "https://live4.presstv.ir/live/smil:presstvfr.smil/playlist.m3u8",
            isVip = true,
            emoji = "🇫🇷"
        )
    )

    /** همه کانال‌ها (همان کانال‌های ماهواره‌ای) */
    val ALL_CHANNELS: List<TvChannel> by lazy { SATELLITE_CHANNELS }

    /**
     * This value is stored as the referer of each entry whose alternates come from gemOnetv or
     * gemCf. The manoto entry is the exception and carries its own referer literal. How the
     * referer is used during playback is up to the code that reads TvChannel.
     */
    private const val GEM_REF = "https://www.gemonline.tv/"
    /**
     * gemOnetv appends this as the token query parameter to every address it builds. Changing it
     * changes every such alternate in the catalogue at once.
     */
    private const val ONETV_TOKEN = "onetv202"
    /**
     * This is the base for gemOnetv addresses. gemOnetv adds a slash and the slug directly after
     * it, so the value must not end with a slash or the address will contain a double slash.
     */
    private const val ONETV_GEM = "https://ca-rt.onetv.app"

    /**
     * کانال‌هایی که فقط لینک‌های اختصاصی خودشان را پخش می‌کنند (بدون بازگشت به لینک اصلی مشترک).
     */
    private val STRICT_UNIQUE_IDS: Set<String> = emptySet()

    /**
     * gemOnetv places the slug between the base and "/index-0.m3u8" and adds the token parameter.
     * For example, gemOnetv("gemfilm") yields the base, then "/gemfilm/index-0.m3u8?token=", then
     * ONETV_TOKEN. The slug is inserted as given, with no escaping. Two channels that pass the
     * same slug therefore produce identical strings, and uniquePlayUrls treats those as shared.
     */
    private fun gemOnetv(slug: String) =
        "$ONETV_GEM/$slug/index-0.m3u8?token=$ONETV_TOKEN"

    /**
     * gemCf inserts the path between a fixed "/stream/" prefix and "/playlist.m3u8", so
     * gemCf("gem_film") ends in "/stream/gem_film/playlist.m3u8". As with gemOnetv, identical
     * arguments give identical strings. For example, farsi1 and gem_drama both pass "gem_drama",
     * so that address counts as shared between them.
     */
    private fun gemCf(path: String) =
        "https://d2e40kvaojifd6.cloudfront.net/stream/$path/playlist.m3u8"

    /**
     * کانال‌های VIP ماهواره‌ای حساب می‌شوند.
     */
    fun isSatelliteChannel(ch: TvChannel): Boolean = ch.isVip

    /** لیست جدا برای دامستیک نداریم. */
    fun isDomesticChannel(ch: TvChannel): Boolean = false

    /**
     * لیست استریم‌ها به ترتیب اولویت — جدا از سایر کانال‌های ماهواره‌ای.
     * Primary اول، بعد بکاپ‌ها (فقط لینک‌هایی که کانال دیگری ندارد).
     * اگر هیچ لینک اختصاصی نماند، اولین لینک کانال برگردانده می‌شود.
     */
    fun uniquePlayUrls(ch: TvChannel): List<String> {
        // owned puts the primary address first, followed by the alternates in their declared
        // order. That order is the playback priority. Blank strings are dropped, and distinct
        // keeps only the first copy of a repeated address, so a duplicate never moves ahead in the
        // list. For farsi1, owned is the shared "onehls" primary, then gemOnetv("gemdrama"), then
        // gemCf("gem_drama").
        val owned = (listOf(ch.streamUrl) + ch.altUrls)
            .filter { it.isNotBlank() }
            .distinct()

        // others collects every primary and alternate address of every entry except this one,
        // matched by id. The set is rebuilt on every call, so the cost grows with the size of the
        // whole catalogue. Addresses are compared as exact strings, so a trailing slash or a
        // different query parameter makes two addresses count as different.
        val others = SATELLITE_CHANNELS
            .filter { it.id != ch.id }
            .flatMap { listOf(it.streamUrl) + it.altUrls }
            .toSet()

        // unique keeps the owned addresses that no other channel uses, in priority order. For
        // gem_tv, the "cinehls" primary is also used by gem_film, gem_classic and others, so it is
        // removed. The remaining three alternates belong to gem_tv alone, so the result is those
        // three without the primary. For farsi1, all three addresses also appear in gem_drama (and
        // "onehls" in several more entries), so unique is empty.
        val unique = owned.filter { it !in others }
        // A channel listed in STRICT_UNIQUE_IDS gets only its unique addresses and can receive an
        // empty list. With the set empty as declared, this return is never reached.
        if (ch.id in STRICT_UNIQUE_IDS) return unique

        // When nothing is unique, the fallback is the single highest-priority owned address.
        // farsi1 therefore plays only the shared "onehls" primary. If owned itself is empty
        // because every address is blank, take(1) returns an empty list.
        return if (unique.isEmpty()) owned.take(1) else unique
    }

    /**
     * This simply returns uniquePlayUrls, so the list can start with the channel's own streamUrl
     * when that address is unique. It is not limited to altUrls.
     */
    fun altUrlsFor(ch: TvChannel): List<String> = uniquePlayUrls(ch)

    /**
     * An empty or whitespace-only query returns the entire catalogue in its declared order. Any
     * other query returns only the channels that score above zero, with the best scores first.
     */
    fun search(query: String): List<TvChannel> {
        // lowercase() uses the invariant locale, so results don't depend on the device language.
        // Persian text has no case and passes through unchanged.
        val q = query.trim().lowercase()
        // A query with nothing left after trimming skips scoring entirely. findChannel relies on
        // this, so a blank lookup there resolves to the first catalogue entry.
        if (q.isEmpty()) return SATELLITE_CHANNELS
        // The query is split on runs of whitespace, so "gem   film" becomes the two tokens "gem"
        // and "film". The filter removes any empty pieces the split might leave.
        val tokens = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Each channel is paired with its score, and zero scores are dropped. sortedByDescending
        // is a stable sort, so channels with equal scores stay in catalogue order. For "gem film",
        // gem_film gets 50 for the id prefix "gem" plus 20 for "film" found in its names, for a
        // total of 70. It therefore ranks above a channel that matches only the "gem" prefix for
        // 50.
        return SATELLITE_CHANNELS
            .map { ch -> ch to searchScore(tokens, ch) }
            .filter { (_, score) -> score > 0 }
            .sortedByDescending { (_, score) -> score }
            .map { (ch, _) -> ch }
    }

    /**
     * Each token earns points from at most one tier: 100 for an exact match, 50 for a prefix
     * match, or 20 for a substring match. The points are summed over all tokens. A repeated token
     * is counted each time it appears, so "pmc pmc" scores PMC at 200.
     */
    private fun searchScore(tokens: List<String>, ch: TvChannel): Int {
        // A total of 0 means no token matched anything, and search drops the channel.
        var sc = 0
        // The blob joins the id, slug, both names and the category with single spaces. Because
        // tokens never contain whitespace, a token cannot match across the boundary between two
        // fields. Stream addresses are not part of the blob, so a query never matches a channel
        // through its URLs.
        val blob = listOf(ch.id, ch.slug, ch.nameFa, ch.nameEn, ch.category)
            .joinToString(" ")
            .lowercase()
        // Tokens are scored independently. A query still matches a channel if only some of its
        // tokens match, and the other tokens simply add nothing.
        for (t in tokens) {
            // Only the first branch that matches applies, so a token that matches exactly earns
            // 100 and not 100 + 50 + 20.
            when {
                // The id and the English name are compared ignoring case. The Persian name is
                // compared with ==, which works because the token is already lowercased and
                // Persian script has no case. For "pmc", PMC gets 100 here, while PMC Royale
                // reaches only the prefix tier, at 50.
                ch.id.equals(t, ignoreCase = true) ||
                    ch.nameEn.equals(t, ignoreCase = true) ||
                    ch.nameFa == t -> sc += 100
                // Only the id and the English name are checked for a prefix. A partial Persian
                // name can match only through the blob, at 20 points.
                ch.id.startsWith(t, ignoreCase = true) ||
                    ch.nameEn.startsWith(t, ignoreCase = true) -> sc += 50
                // The blob is already lowercase and so is the token, so this substring check is
                // effectively case-insensitive. It is also the only branch that can match on
                // category or slug.
                blob.contains(t) -> sc += 20
            }
        }
        // The total is returned without any cap or normalisation. Channels matched by many tokens
        // therefore rank above a channel matched exactly by a single token.
        return sc
    }

    /**
     * The lookup order is: first "#n", then a bare number, then the top search result, then a
     * substring scan. It returns null only when all four steps find nothing. A blank query never
     * reaches null, because search returns the whole catalogue and its first entry is taken.
     */
    fun findChannel(query: String): TvChannel? {
        // Trimming here means " #12 " is treated the same as "#12". q keeps its "#" if the numeric
        // lookup fails, and the later steps then see that "#".
        val q = query.trim().lowercase()
        // The "#" form forces a lookup by channel number. If the number is not in the catalogue,
        // the code falls through: q still starts with "#", so the next parse fails, and the search
        // for "#99" most likely finds nothing.
        if (q.startsWith("#")) {
            // The return inside let is a non-local return from findChannel. For "#12", it exits
            // immediately with gem_series. Channel numbers are positive in the catalogue, so
            // negative or zero numbers simply fall through.
            q.removePrefix("#").toIntOrNull()?.let { num ->
                ALL_CHANNELS.firstOrNull { it.number == num }?.let { return it }
            }
        }
        // A bare number is treated as a channel number before any text search, so "1" gives rj_tv
        // even if a name contains "1". A number that matches no channel falls through to search,
        // where it can still match digits in a name.
        q.toIntOrNull()?.let { num ->
            ALL_CHANNELS.firstOrNull { it.number == num }?.let { return it }
        }
        // search returns its highest-scoring channel. The Elvis operator moves to the substring
        // scan only when search found nothing at all.
        return search(q).firstOrNull()
            ?: ALL_CHANNELS.firstOrNull {
                // This final scan returns the first catalogue entry whose id, slug or either name
                // contains the whole query, ignoring case. Unlike search, it does not split the
                // query into tokens and it does not look at the category.
                it.id.contains(q, ignoreCase = true) ||
                    it.slug.contains(q, ignoreCase = true) ||
                    it.nameFa.contains(q, ignoreCase = true) ||
                    it.nameEn.contains(q, ignoreCase = true)
            }
    }
}
