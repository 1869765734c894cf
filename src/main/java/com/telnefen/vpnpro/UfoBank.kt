/*
 * Holds a fixed, in-memory list of bilingual sky and space trivia tips and picks one of them by
 * calendar day, by local hour, or at random. The selectors only index into the shared read-only
 * list and need no setup or call order. `format` then turns a chosen tip into a title and body
 * pair in the language that `LanguageManager` reports for the given context. Nothing is cached or
 * stored between calls, so each pick is recomputed from the clock or the random source.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.util.Calendar

/**
 * گالری علمی-هیجانی: نگاه ناسا و نجوم، نه ادعای حضور بیگانه توسط اپ.
 */
object UfoBank {

    /**
     * Every selector below indexes this list by `size`, so it must stay non-empty: `floorMod` with
     * a size of 0 throws `ArithmeticException`, and `random()` throws on an empty list. Adding or
     * removing entries shifts which tip each day and hour maps to.
     */
    val ALL: List<UfoTip> = listOf(
        UfoTip(
            "آسمان عجیب", "Weird sky",
            "در شیلی خلبان‌ها گاه نورهایی گزارش می‌کنند که رادار نمی‌بیند — هنوز توضیح رسمی قطعی نیست.",
            "Chilean pilots sometimes report lights radar never paints — no hard official closing yet.",
        ),
        UfoTip(
            "پنتاگون و UAP", "Pentagon UAP",
            "آمریکا دفتر UAP را رسمی کرد؛ بعضی کلیپ‌های نظامی هنوز «شناسایی‌نشده» مانده‌اند.",
            "The US stood up a UAP office; some military clips stay labeled unidentified.",
        ),
        UfoTip(
            "بالن یا چیز دیگر؟", "Balloon or else?",
            "بعد از ماجرای بالن‌ها، هر نقطهٔ آسمان خبر شد — ولی خیلی‌شان هواپیما و زبالهٔ مداری‌اند.",
            "After the balloon saga every sky dot went viral — most are planes or orbital junk.",
        ),
        UfoTip(
            "سوتینگ‌استار دروغین", "Fake shooting star",
            "بازورود ماهواره شب‌ها مثل شهاب دیده می‌شود؛ اپ‌های ردیاب مدار کمک می‌کنند قاطی نکنی.",
            "Satellite reentries look like meteors; orbit trackers stop the mix-up.",
        ),
        UfoTip(
            "نورهای زودگذر", "Transient lights",
            "پدیدهٔ STEVE نوار بنفش عجیب در آسمان قطبی است — شبیه سفینه نیست، فیزیک پلاسماست.",
            "STEVE is a weird purple arc over polar skies — plasma physics, not a craft.",
        ),
        UfoTip(
            "سیگنال از فضا", "Signal from space",
            "فرست‌پالس‌های رادیویی (FRB) میلی‌ثانیه‌ای از کهکشان‌های دور می‌آیند؛ منبع دقیق هنوز بحث است.",
            "Fast Radio Bursts last milliseconds from distant galaxies; exact engines still debated.",
        ),
        UfoTip(
            "مریخ و شبح‌ها", "Mars ghosts",
            "تصاویر مریخ‌نورد گاهی سنگ را «چهره» نشان می‌دهد — خطای پاریدولیا، نه موجود.",
            "Rover shots sometimes look like faces — pareidolia, not a being.",
        ),
        UfoTip(
            "آوویرئال ایران", "Iran aurora?",
            "در عرض جغرافیایی ایران شفق قطبی نادر است؛ نور سبز شب معمولاً لیزر، برج، یا رفلکس ابر است.",
            "True aurora is rare at Iran latitudes; green night glow is usually lasers, towers, or cloud bounce.",
        ),
        UfoTip(
            "پهپاد در شب", "Night drones",
            "خیلی «UFO»های شهری پهپاد با LED هستند — صدای وزوز و مسیر زیگزاگ سرنخ است.",
            "Many city “UFOs” are LED drones — buzz + zigzag path is the tell.",
        ),
        UfoTip(
            "ستارهٔ دنباله‌دار خبری", "News comet",
            "هر بار دنباله‌دار روشن می‌شود، شبکه‌ها تیتر فضایی می‌زنند — برای رصد دوساعته بعد از غروب عالی است.",
            "Bright comets spike space headlines — best viewed ~2h after sunset.",
        ),
        UfoTip(
            "ایستگاه فضایی", "ISS flyover",
            "ISS مثل ستارهٔ خیلی روشن خط راست می‌کشد؛ اپ‌های عبور ISS زمان دقیق شهر تو را می‌گویند.",
            "ISS is a bright straight-line “star”; pass apps give your city timing.",
        ),
        UfoTip(
            "سیاه‌چاله خبری", "Black-hole news",
            "تصویر افق رویداد کهکشان M87 یک‌بار اینترنت را ترکاند — هنوز از همان داده علم جدید درمی‌آید.",
            "The M87 event-horizon image broke the internet — science is still mining that data.",
        ),
        UfoTip(
            "ماه مصنوعی چینی", "Chinese space plane",
            "بعضی نورهای عجیب شب به آزمایش‌های مداری نسبت داده می‌شوند — منبع را قبل از تیتر چک کن.",
            "Some odd night lights get tied to orbital tests — verify before the headline.",
        ),
        UfoTip(
            "ابر درخشان", "Noctilucent cloud",
            "ابرهای شب‌تاب در اوج جوّ دیده می‌شوند؛ آبی نقره‌ای‌اند و فقط نزدیک غروب/طلوع.",
            "Noctilucent clouds glow silver-blue near dusk/dawn, high in the atmosphere.",
        ),
        UfoTip(
            "رادیو آماتور", "Ham radio sky",
            "بعضی سیگنال‌های عجیب از بازتاب لایهٔ یونوسفر می‌آیند — نه پیام بیگانه.",
            "Weird radio pops often bounce off the ionosphere — not alien mail.",
        ),
        UfoTip(
            "تیتر زرد فضایی", "Space clickbait",
            "اگر تیتر گفت «موجودات آمدند» بدون منبع علمی، احتمالاً کلیک‌بیت است — اول رصدخانه/ناسا را ببین.",
            "If a headline says “they’re here” with no science source, it’s clickbait — check NASA/observatories first.",
        ),
        UfoTip(
            "شهاب‌باران", "Meteor shower",
            "شهاب‌باران پرسه و جوزایی هر سال تقویم دارند؛ دور از نور شهر بهترین نمایش است.",
            "Perseids and Geminids are calendar events — darkest skies win.",
        ),
        UfoTip(
            "نوری روی کوه", "Mountain light",
            "در جاده‌های کوهستانی ایران گاهی نورهای دور را «بشقاب‌پرنده» می‌گویند — اغلب ماشین و مه است.",
            "Iran mountain roads spawn “saucer” stories — usually headlights + fog.",
        ),
        UfoTip(
            "تلسکوپ خانگی", "Backyard scope",
            "با دوربین دوچشمی هم مشتری و حلقهٔ زحل را می‌شود دید — ارزان‌ترین «پنجرهٔ فضا».",
            "Binoculars already show Jupiter and Saturn’s rings — cheapest space window.",
        ),
        UfoTip(
            "خبر تمیز آسمان", "Clean sky news",
            "بهترین خبرهای فضایی معمولاً با عدد، زمان رصد، و منبع می‌آیند — نه فقط ایموجی بیگانه.",
            "The best space news brings numbers, viewing time, and a source — not only alien emoji.",
        ),
    )

    /**
     * Maps whole days since the Unix epoch onto the list, so the tip rolls over at UTC midnight
     * rather than local midnight. For example, with 20 tips, day 20000 gives index 20000 mod 20 =
     * 0, and day 20001 gives index 1. `floorMod` keeps the index non-negative even if the day
     * count were negative.
     */
    fun tipOfDay(): UfoTip {
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        return ALL[Math.floorMod(day, ALL.size)]
    }

    /**
     * Uses the device's local hour (0–23) plus a fixed offset of `ALL.size / 3`, which integer
     * division makes 6 for 20 tips. Hour 0 gives index 6, and hour 15 gives 21 mod 20 = 1. Because
     * there are more hours than tips, hours 14 to 23 wrap to indices 0 to 9, so those tips appear
     * twice a day.
     */
    fun tipForHour(): UfoTip {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return ALL[Math.floorMod(ALL.size / 3 + h, ALL.size)]
    }

    /**
     * Picks uniformly from the list with Kotlin's default random source, so repeated calls can
     * return the same tip.
     */
    fun random(): UfoTip = ALL.random()

    /**
     * The default `tipOfDay()` is evaluated on each call, not once. The pair's first value is the
     * icon, a space and the title; the second is the body. When `isEnglish` is false, the Persian
     * fields are used.
     */
    fun format(ctx: Context, tip: UfoTip = tipOfDay()): Pair<String, String> {
        val en = LanguageManager.isEnglish(ctx)
        val title = "${tip.icon} ${if (en) tip.titleEn else tip.titleFa}"
        val body = if (en) tip.bodyEn else tip.bodyFa
        return title to body
    }
}
