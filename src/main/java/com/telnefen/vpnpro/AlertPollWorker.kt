/*
 * Runs as a WorkManager coroutine worker on the IO dispatcher and posts app notifications. Each
 * run polls inbound chat first, then, if the master switch is on, walks a fixed sequence of
 * checks, each gated by its own preference. Every check shares one de-duplication list: a
 * pipe-joined string of seen keys in a single SharedPreferences file, capped at 400 entries. Keys
 * are mostly time buckets (epoch milliseconds divided by a day, a week or two hours), so a check
 * fires at most once per bucket. Podcast and chart watchers keep their last signature in separate
 * preference files and notify only on a change after a first silent baseline. Notifications go
 * through postSoft (shared soft quota) or postNotification (no quota), both ending in postDirect.
 */
package com.telnefen.vpnpro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale

class AlertPollWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Chat polling runs before the master-switch test, so inbound chat is handled even when alerts
     * are off. ensureChannel runs before any posting. An exception escaping any check skips every
     * check after it and returns retry; many checks catch their own errors to avoid that.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val ctx = applicationContext
            pollMemberChat(ctx)
            // Returning success rather than retry means a disabled master switch does not cause
            // backoff reruns.
            if (!AppSettingsStore.masterNotifOn(ctx)) return@withContext Result.success()
            ensureChannel(ctx)

            // Either toggle enables the same newspaper logic; that method does not tell the two
            // apart.
            if (NotificationPrefs.isNewsImportant(ctx) || NotificationPrefs.isWorldNews(ctx)) {
                tryNewspaperAlerts(ctx)
            }
            if (NotificationPrefs.isDisasters(ctx)) tryDisasterAlert(ctx)
            if (NotificationPrefs.isQuakeEnabled(ctx)) tryQuakeAlert(ctx)
            if (NotificationPrefs.isGameNews(ctx)) {
                // The tag is used both in the de-dupe key and as the discover_section extra. Each
                // category has its own notification id, so a new headline replaces only that
                // category's previous notice.
                tryLiveCategoryAlert(ctx, "game", 5401, "🎮 اخبار بازی") { AlertPollWorkerLiveGame(it) }
                tryLiveCategoryAlert(ctx, "console", 5407, "🕹️ کنسول / انتشار") { AlertPollWorkerLiveConsole(it) }
            }
            if (NotificationPrefs.isTechNews(ctx)) tryLiveCategoryAlert(ctx, "tech", 5402, "💻 اخبار فناوری") { AlertPollWorkerLiveTech(it) }
            if (NotificationPrefs.isSportsNews(ctx)) tryLiveCategoryAlert(ctx, "sports", 5410, "⚽ اخبار ورزشی") { AlertPollWorkerLiveSports(it) }
            if (NotificationPrefs.isWrestlingNews(ctx)) tryLiveCategoryAlert(ctx, "wrestling", 5411, "🤼 کشتی") { AlertPollWorkerLiveWrestling(it) }
            if (NotificationPrefs.isAparatAnnounce(ctx)) tryLiveCategoryAlert(ctx, "aparat", 5412, "📺 آپارات") { AlertPollWorkerLiveAparat(it) }
            if (NotificationPrefs.isLifeNews(ctx)) tryLiveCategoryAlert(ctx, "life", 5403, "🏠 زندگی روزمره") { AlertPollWorkerLiveLife(it) }
            if (NotificationPrefs.isHackNews(ctx)) tryLiveCategoryAlert(ctx, "hack", 5404, "💡 نکته / هک روز") { AlertPollWorkerLiveHack(it) }
            if (NotificationPrefs.isSecurityNews(ctx)) tryLiveCategoryAlert(ctx, "security", 5405, "🛡️ امنیت سایبری") { AlertPollWorkerLiveSecurity(it) }
            if (NotificationPrefs.isScienceNews(ctx)) tryLiveCategoryAlert(ctx, "science", 5406, "🔬 علم و فضا") { AlertPollWorkerLiveScience(it) }
            if (NotificationPrefs.isGuinness(ctx)) tryGuinnessAlert(ctx)
            if (NotificationPrefs.isDyk(ctx)) tryDykAlert(ctx)
            if (NotificationPrefs.isHashtagNews(ctx)) tryHashtagNewsAlerts(ctx)
            DidYouKnowBank.pullRemoteQuiet()
            // The calls from here to tryAiMusicWeekly check their own preference toggles inside
            // the method.
            tryDailyServerUpdate(ctx)
            tryDailyEncourage(ctx)
            tryTwoHourHighlight(ctx)
            tryPodcastNewAlerts(ctx)
            trySocialTrendAlerts(ctx)
            tryTrendNewTrackAlerts(ctx)
            tryAiMusicWeekly(ctx)
            IranDigestPoster.maybeCatchUpFromWorker(ctx)
            if (NotificationPrefs.isWordOfDay(ctx)) tryWordOfDayAlert(ctx)
            if (NotificationPrefs.isChartDigest(ctx)) {
                // Dividing epoch milliseconds by 86,400,000 gives a UTC day index. For example,
                // 172,800,000 ms gives day 2, so the key changes once per UTC day.
                val k = "chart_digest_" + (System.currentTimeMillis() / 86_400_000L)
                if (!wasSeen(ctx, k)) {
                    // The key is marked before postSoft runs, so a day that the soft quota blocks
                    // is not tried again.
                    markSeen(ctx, k)
                    postSoft(ctx, 5202,
                        "Charts Universe",
                        "چارت‌های امروز آماده است — Charts Hub را باز کنید.",
                    )
                }
            }
            if (NotificationPrefs.isVpnTips(ctx)) {
                val k = "vpn_tips_" + (System.currentTimeMillis() / 86_400_000L)
                if (!wasSeen(ctx, k)) {
                    markSeen(ctx, k)
                    postSoft(ctx, 5203,
                        "🛡️ نکته VPN",
                        "حالت Gaming + اسپلیت بانکی = پینگ تمیزتر. Split Tunnel را چک کنید.",
                    )
                }
            }
            if (NotificationPrefs.isSheyda(ctx)) {
                val k = "sheyda_" + (System.currentTimeMillis() / 86_400_000L)
                if (!wasSeen(ctx, k)) {
                    markSeen(ctx, k)
                    postSoft(ctx, 5206,
                        "📺 شیدا / کانال‌ها",
                        "کانال‌های فیلم و سریال را در Player → کانال چک کنید.",
                    )
                }
            }
            if (NotificationPrefs.isAppTips(ctx)) {
                tryAppTipsAlert(ctx)
                tryPhoneSecretTip(ctx)
            }
            if (NotificationPrefs.isAnimals(ctx)) tryAnimalsTip(ctx)
            if (NotificationPrefs.isUfo(ctx)) tryUfoTip(ctx)
            Result.success()
        } catch (_: Exception) {
            // Any uncaught exception asks WorkManager to rerun the worker later with backoff.
            Result.retry()
        }
    }

    /** برای هر نوتیف: CTA صریح «اپ را باز کنید». */
    private fun cta(body: String): String =
        body.trim() + "\n\nبرای دیدن جزئیات بیشتر، اپ را باز کنید."

    /** ساخت لیست سرورها و اطلاع‌رسانی *سرور جدید* — هر روز ≥۱ بار، یا هر ۲ ساعت اگر منبع تازه شده. */
    private fun tryDailyServerUpdate(ctx: Context) {
        // Uses two buckets: the UTC day, and a two-hour slot (now / 7,200,000).
        if (!NotificationPrefs.isServerUpdate(ctx)) return
        val now = System.currentTimeMillis()
        val day = now / 86_400_000L
        val slot2h = now / (2L * 3_600_000L)
        val dayKey = "gates_daily_" + day
        val scanKey = "gates_scan_" + slot2h
        val needDaily = !wasSeen(ctx, dayKey)
        // Skips only when the daily run is done, the source is not stale and this two-hour slot
        // was already scanned. A fetch therefore happens on a new day, on a stale source, or on
        // any unscanned slot.
        if (!needDaily && !SourceRefresh.isStale(ctx) && wasSeen(ctx, scanKey)) return
        val res = SourceRefresh.fetch(ctx, force = true)
        // lastNewCount and lastNewSamples are read from SourceRefresh after fetch, so they must be
        // read after the fetch call and not before it.
        val n = SourceRefresh.lastNewCount
        // Both keys are marked whatever the fetch returned, so an empty or failed result is not
        // refetched within the same slot.
        markSeen(ctx, scanKey)
        if (needDaily) markSeen(ctx, dayKey)
        if (res.isEmpty() && n <= 0) return
        val samples = SourceRefresh.lastNewSamples.joinToString(", ")
        val body = if (n > 0) {
            "${res.size} سرور در بانک است — $n سرور جدید اضافه شد." +
                if (samples.isNotBlank()) "\n" + samples else ""
        } else {
            "لیست سرورهای امروز به‌روز شد — ${res.size} گیت آماده اتصال."
        }
        // Without new servers, only the first run of the day posts. For example, n = 0 with the
        // daily key already seen refreshes silently.
        if (n > 0 || needDaily) {
            postSoft(ctx, 5460,
                if (n > 0) "$n سرور جدید VPN" else "🌐 سرورهای VPN امروز آپدیت شد",
                cta(body))
        }
    }

    /** نکتهٔ خنثی — هر روز یک بار. */
    private fun tryDailyEncourage(ctx: Context) {
        // Posts at most once per UTC day, keyed nudge_<day>.
        if (!NotificationPrefs.isDailyNudge(ctx)) return
        val day = System.currentTimeMillis() / 86_400_000L
        val key = "nudge_" + day
        if (wasSeen(ctx, key)) return
        markSeen(ctx, key)
        postSoft(ctx, 5413,
            "⚡ امروز NERD_V را باز کن",
            cta("سرور تازه، تیتر روزنامه، چارت DJ و پلیر فایل آماده‌اند. یک نگاه کافی است."))
    }

    /** هر ۲ساعت — تبلیغ فیچرها + نکتهٔ علمی (DidYouKnow) یا تیتر روز. */
    private fun tryTwoHourHighlight(ctx: Context) {
        if (!NotificationPrefs.isEngage2h(ctx)) return
        // Two-hour bucket. For example, 720,000,000 ms / 7,200,000 gives slot 100.
        val slot = System.currentTimeMillis() / (2L * 3_600_000L)
        val key = "engage2h_" + slot
        if (wasSeen(ctx, key)) return
        markSeen(ctx, key)
        val facts = DidYouKnowBank.FACTS
        // Rotates through the fact bank by slot. With 50 facts, slot 100 picks index 0.
        val fact = facts[((slot % facts.size).toInt())]
        val headline = HeadlineInbox.load(ctx).firstOrNull()
        // listOfNotNull drops the headline entry when the inbox is empty, so the list holds 5 or 6
        // lines.
        val features = listOfNotNull(
            headline?.let { "📰 تیتر روز: ${it.titleFa}" },
            "👑 ماهواره و پادکست داخل پلیر منتظرند.",
            "📊 چارت DJ و ریمیکس امروز را پلی کن.",
            "📂 فایل یا لینک استریم را در پلیر باز کن.",
            "🎮 اخبار بازی و فناوری را در Discover ببین.",
            "🟢 اسکن پروکسی سبز را از ترمینال بزن.",
        )
        // Odd slots show a feature line at index (slot / 2) % size; even slots show a fact. For
        // example, slot 101 with 6 features gives 50 % 6 = 2, the third line; without a headline
        // it gives 50 % 5 = 0.
        val line = if (slot % 2L != 0L && features.isNotEmpty()) {
            features[((slot / 2 % features.size).toInt())]
        } else {
            "💡 آیا می‌دانستید؟\n" + fact.bodyFa
        }
        // Only the fact line starts with the 💡 emoji, so the title follows whichever branch
        // produced the line.
        postSoft(ctx, 5461,
            if (line.startsWith("💡")) "💡 آیا می‌دانستید؟" else "✨ یک مورد برای تو",
            cta(line))
    }

    /** اپیزود تازه در فید پادکست (یک‌بار در هر تغییر GUID). */
    private fun tryPodcastNewAlerts(ctx: Context) {
        if (!NotificationPrefs.isPodcastNew(ctx)) return
        // Holds one entry per podcast id: the GUID of the latest episode last seen.
        val p = ctx.getSharedPreferences(PREF_PODCAST_WATCH, Context.MODE_PRIVATE)
        var posted = 0
        PodcastEngine.POPULAR_PODCASTS.forEach { pod ->
            if (pod.feedUrl.isBlank()) return@forEach
            // A podcast whose feed yields no episode is skipped for this run.
            val latest = PodcastEngine.latestEpisode(pod.feedUrl) ?: return@forEach
            val key = "${pod.id}"
            val prev = p.getString(key, "")
            // The first sighting stores a baseline without notifying, so enabling the feature does
            // not announce existing episodes.
            if (prev.isNullOrBlank()) {
                p.edit().putString(key, latest.guid).apply()
                return@forEach
            }
            if (prev != latest.guid) {
                p.edit().putString(key, latest.guid).apply()
                // The low five bits of the id's hashCode spread podcast notices over ids
                // 5430–5461.
                postSoft(ctx, 5430 + (pod.id.hashCode() and 0x1f),
                    "🎙️ قسمت جدید · ${pod.titleFa}",
                    cta(latest.title + "\nبرای شنیدن، اپ را باز کنید."),
                    target = UniversalPlayerActivity::class.java,
                    extraKey = "EXTRA_PODCAST_ID",
                    extraVal = pod.id,
                )
                posted++
            }
            // This return leaves the whole method, because forEach is inline. After three
            // postings, the remaining podcasts are not fetched; their stored GUIDs are unchanged,
            // so they can notify on a later run.
            if (posted >= 3) return
        }
    }

    /** تغییر #۱ ترند تیک‌تاک / اینستاگرام / ریلز (با همان API چارت). */
    private fun trySocialTrendAlerts(ctx: Context) {
        if (!NotificationPrefs.isSocialTrend(ctx)) return
        // Stores, per chart key, the "title|artist" signature of the chart's number-one entry.
        val p = ctx.getSharedPreferences(PREF_SOCIAL_WATCH, Context.MODE_PRIVATE)
        listOf(
            "top_tiktok" to "تیک‌تاک",
            "top_instagram" to "اینستاگرام",
            "top_reels" to "ریل وایرال",
        ).forEach { (key, tag) ->
            val top = LiveChartClient.fetch(key).firstOrNull() ?: return@forEach
            val sig = top.title + "|" + top.artist
            val prev = p.getString(key, "")
            // The first value becomes a silent baseline; later runs notify only when the top entry
            // differs.
            if (prev.isNullOrBlank()) {
                p.edit().putString(key, sig).apply()
                return@forEach
            }
            if (prev != sig) {
                p.edit().putString(key, sig).apply()
                // Ids fall in 5440–5455 from the low four bits of the key's hashCode.
                postSoft(ctx, 5440 + (key.hashCode() and 0xf),
                    "🔥 ترند جدید $tag",
                    cta("${top.title} — ${top.artist}\nبرای پخش یا دانلود، اپ را باز کنید."),
                    target = ChartsHubActivity::class.java,
                    extraKey = "open_chart_key",
                    extraVal = key,
                )
            }
        }
    }

    /** آهنگ تازه در ترند چارت (هر کلید: تغییر لیست ۸ آهنگ = آهنگ جدید). */
    private fun tryTrendNewTrackAlerts(ctx: Context) {
        // Runs when either the chart digest or the social trend toggle is on.
        if (!NotificationPrefs.isChartDigest(ctx) && !NotificationPrefs.isSocialTrend(ctx)) return
        val p = ctx.getSharedPreferences(PREF_CHART_WATCH, Context.MODE_PRIVATE)
        // Each entry maps a fetch key to a pair of display label and the chart key passed to
        // Charts Hub.
        listOf(
            "english_today" to ("ترند امروز" to "english_today"),
            "top_youtube" to ("YouTube" to "top_youtube"),
            "top_shazam" to ("Shazam" to "top_shazam"),
        ).forEach { (key, meta) ->
            val (label, openKey) = meta
            // A failing fetch becomes an empty list, so one chart error skips only that chart.
            val top = try {
                LiveChartClient.fetch(key).take(8)
            } catch (_: Exception) {
                emptyList()
            }
            if (top.isEmpty()) return@forEach
            // The signature is the top 8 entries as "title|artist", joined with "||". Any change
            // in membership or order changes it.
            val sig = top.joinToString("||") { it.title + "|" + it.artist }
            val prev = p.getString(key, "")
            if (prev.isNullOrBlank()) {
                p.edit().putString(key, sig).apply()
                return@forEach
            }
            if (prev != sig) {
                // Splitting on "||" rebuilds the previous entries so that newcomers can be told
                // apart from reordered tracks.
                val prevSet = prev.split("||").filter { it.isNotBlank() }.toSet()
                val newcomers = top.filter { (it.title + "|" + it.artist) !in prevSet }
                p.edit().putString(key, sig).apply()
                // If the list only reordered, there are no newcomers and the current top track is
                // shown. With newcomers [X, Y], X is shown with " (+1)".
                val show = newcomers.firstOrNull() ?: top.first()
                val add = if (newcomers.size > 1) " (+${newcomers.size - 1})" else ""
                // Ids fall in 5460–5475 from the low four bits of the key's hashCode.
                postSoft(ctx, 5460 + (key.hashCode() and 0x0f),
                    "🔥 ترک ترند جدید · $label",
                    cta("${show.title} — ${show.artist}$add\nلیست روزانه عوض شده — Charts Hub را باز کنید."),
                    target = ChartsHubActivity::class.java,
                    extraKey = "open_chart_key",
                    extraVal = openKey,
                )
            }
        }
    }

    /** هفتگی: نمونه‌ای از بهترین ترک‌های AI. */
    private fun tryAiMusicWeekly(ctx: Context) {
        if (!NotificationPrefs.isAiMusic(ctx)) return
        // Week index since the epoch (604,800,000 ms per week). Because the epoch began on a
        // Thursday, weeks roll over on Thursday UTC.
        val week = System.currentTimeMillis() / (7L * 86_400_000L)
        val key = "ai_music_" + week
        if (wasSeen(ctx, key)) return
        val top = LiveChartClient.fetch("top_ai_week").take(3)
        if (top.isEmpty()) return
        // Marked only after a non-empty fetch, so an empty chart is fetched again on the next run
        // in the same week.
        markSeen(ctx, key)
        val lines = top.joinToString("\n") { "#${it.rank} ${it.title} — ${it.artist}" }
        postSoft(ctx, 5455,
            "🤖 بهترین موزیک AI این هفته",
            cta(lines),
            target = ChartsHubActivity::class.java,
            extraKey = "open_chart_key",
            extraVal = "top_ai_week",
        )
    }

    private fun tryNewspaperAlerts(ctx: Context) {
        // Fetches up to 14 newspaper items; with none, nothing is marked or posted.
        val paper = NewsHubEngine.livePaper(ctx, 14)
        if (paper.isEmpty()) return
        val day = System.currentTimeMillis() / 86_400_000L
        val digestKey = "paper_" + day
        // The first run of each UTC day posts one digest of the first five titles instead of
        // single items.
        if (!wasSeen(ctx, digestKey)) {
            markSeen(ctx, digestKey)
            val summary = paper.take(5).map { "${it.titleFa}" }.joinToString("\n")
            postNotification(ctx, 5210, "📰 تیتر روزنامه‌ها", summary,
                target = DiscoverHubActivity::class.java,
                extraKey = "discover_section",
                extraVal = "iran",
            )
            // The first eight titles are marked by hashCode so that later runs do not post them
            // again one by one.
            paper.take(8).forEach { markSeen(ctx, "${it.titleFa.hashCode()}") }
            return
        }
        // Otherwise post at most 2 fresh lines.
        var n = 0
        // Later runs post up to two unseen titles, with ids 5220 and 5221. Once n reaches 2, the
        // loop keeps going but does nothing.
        paper.forEach { item ->
            if (n >= 2) return@forEach
            val k = "${item.titleFa.hashCode()}"
            if (wasSeen(ctx, k)) return@forEach
            markSeen(ctx, k)
            // Items whose category equals "World", ignoring case, open the world section; all
            // others open iran.
            postNotification(ctx, 5220 + n, "${item.icon} ${item.titleFa.take(80)}",
                item.summaryFa.ifBlank { item.category },
                target = DiscoverHubActivity::class.java,
                extraKey = "discover_section",
                extraVal = if (item.category.equals("World", true)) "world" else "iran",
            )
            n++
        }
    }

    private fun tryDisasterAlert(ctx: Context) {
        // Allows up to four disaster notices per UTC day, tracked as slot keys "<day>_0" through
        // "<day>_3".
        val day = System.currentTimeMillis() / 86_400_000L
        val items = NewsHubEngine.liveDisaster(ctx, 10)
        var posted = 0
        // Slots that an earlier run today filled stay taken; this run goes on from the next one.
        while (posted < 4 && wasSeen(ctx, "${day}_$posted")) posted++
        items.forEach { item ->
            if (posted >= 4) return@forEach
            val k = "${item.titleFa.hashCode()}"
            // Titles are de-duplicated by hashCode without a day prefix, so a headline stays
            // suppressed while its key remains among the 400 stored.
            if (wasSeen(ctx, k)) return@forEach
            val slot = "${day}_$posted"
            if (wasSeen(ctx, slot)) return@forEach
            markSeen(ctx, k)
            markSeen(ctx, slot)
            // Notification id 5230 + slot gives each daily slot its own id, 5230–5233.
            postNotification(ctx, 5230 + posted, "🚨 حادثه / زلزله خبری", item.titleFa,
                target = DiscoverHubActivity::class.java,
                extraKey = "discover_section",
                extraVal = "iran",
            )
            posted++
        }
    }

    private fun tryLiveCategoryAlert(
        ctx: Context,
        tag: String,
        notifId: Int,
        titlePrefix: String,
        fetch: (Context) -> List<NewsItem>,
    ) {
        // The fetch lambda is supplied by doWork for each category.
        val items = fetch(ctx)
        if (items.isEmpty()) return
        // Items are saved to HeadlineInbox before the de-dupe check, so the inbox that
        // tryTwoHourHighlight reads stays current even when nothing is posted.
        HeadlineInbox.save(ctx, items)
        val top = items.first()
        // Only the first item is considered. The key combines the tag with the title's hashCode,
        // so the same headline in two categories is tracked separately.
        val k = "${tag}_${top.titleFa.hashCode()}"
        if (wasSeen(ctx, k)) return
        markSeen(ctx, k)
        postNotification(ctx, notifId, "$titlePrefix", top.titleFa,
            target = DiscoverHubActivity::class.java,
            extraKey = "discover_section",
            extraVal = tag,
        )
    }

    private fun tryWeatherAlert(ctx: Context) {
        val dayKey = "weather_" + (System.currentTimeMillis() / 86_400_000L)
        if (wasSeen(ctx, dayKey)) return
        // The day is marked only after weather data arrives, so a failed fetch is tried again on
        // the next run.
        val w = NewsHubEngine.fetchWeatherNow() ?: return
        markSeen(ctx, dayKey)
        // In these format strings, "%.0f" rounds to a whole degree, and "%%" emits a literal
        // percent sign after the humidity.
        postNotification(ctx, 5211, "${w.city}: ${String.format("%.0f°C", w.tempC)}",
            "${w.descriptionFa}${String.format(" · حس %.0f", w.feelsLike)}° · رطوبت ${w.humidity}${String.format("%% · باد %.0f km/h", w.windKmh)} · بیشینه ${String.format("%.0f°", w.highC)}${String.format(" · کمینه %.0f°", w.lowC)}",
        )
    }

    private fun tryWordOfDayAlert(ctx: Context) {
        val dayKey = "wotd_" + (System.currentTimeMillis() / 86_400_000L)
        if (wasSeen(ctx, dayKey)) return
        // Marked before posting, so a post blocked by the soft quota is not retried that day.
        markSeen(ctx, dayKey)
        val w = DictBank.wordOfDay()
        postSoft(ctx, 5212, "📖 Word of the Day · ${w.en}",
            "${w.fa}\n${w.enDef}\n${w.faDef}",
            target = DictionaryActivity::class.java,
            extraKey = "dict_word",
            extraVal = w.en,
        )
    }

    private fun tryGuinnessAlert(ctx: Context) {
        val dayKey = "guinness2_" + (System.currentTimeMillis() / 86_400_000L)
        // The key guinness2_<day> matches the one forceDiscoverNow marks, so a manual post
        // suppresses the worker's post for that day.
        if (wasSeen(ctx, dayKey)) return
        val rec = GuinnessBank.daily()
        val ok = postNotification(ctx, 5213, "${rec.icon} رکورد جهان — ${rec.titleFa}", cta(rec.bodyFa),
            target = DiscoverHubActivity::class.java,
            extraKey = "discover_section",
            extraVal = "guinness",
        )
        // Marked only when posting succeeded; for example, a denied permission leaves the day open
        // for the next run.
        if (ok) markSeen(ctx, dayKey)
    }

    private fun tryDykAlert(ctx: Context) {
        DykClock.catchUp(ctx)
    }

    /** یک نوتیف با حداکثر ۳ خبر هشتگ، خارج از سهمیهٔ نرم. */
    private fun tryHashtagNewsAlerts(ctx: Context) {
        // Posts directly through postNotification, so this alert is not counted against the soft
        // quota.
        if (!HashtagNewsFollow.isEnabled(ctx)) return
        val hits = try {
            // Errors become an empty list, so a hashtag failure neither posts nor triggers a
            // retry.
            HashtagNewsFollow.pollNewHits(ctx, maxNotify = 3)
        } catch (_: Exception) {
            emptyList()
        }
        if (hits.isEmpty()) return
        val batch = hits.take(3)
        // One hit gives a title naming its tag; two or three hits give a count title.
        val title = if (batch.size == 1) {
            "#${batch[0].tag} — خبر جدید"
        } else {
            "هشتگ‌های شما — ${batch.size} خبر جدید"
        }
        val body = batch.joinToString("\n") { h ->
            "#${h.tag}: ${h.title}\n${h.sourceLabel} · ${h.link}"
        }
        postNotification(
            ctx,
            5220,
            title,
            cta(body),
            target = DiscoverHubActivity::class.java,
            extraKey = "discover_section",
            extraVal = "hashtags",
        )
    }

    /** Inbound-only chat poll. */
    private fun pollMemberChat(ctx: Context) {
        try {
            // Errors are swallowed so that chat polling can never stop the alert checks or cause a
            // retry.
            val fresh = AgentChatBus.pollIncoming(ctx)
            if (fresh.isNotEmpty()) AgentChatBus.notifyNew(ctx, fresh)
        } catch (_: Exception) {
        }
    }

    /** زلزله — از فیدهای عمومی؛ برای منطقه آستانه حداکثر ۳.۵ است. */
    private fun tryQuakeAlert(ctx: Context) {
        val minMag = NotificationPrefs.getQuakeMinMag(ctx)
        // A negative minimum magnitude disables quake alerts.
        if (minMag < 0f) return
        val feeds = listOf(
            "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/significant_hour.geojson",
            "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/4.5_hour.geojson",
            "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/4.5_day.geojson",
            "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson",
            "https://earthquake.usgs.gov/fdsnws/event/1/query?format=geojson&minmagnitude=4&limit=20&orderby=time",
            "https://www.seismicportal.eu/fdsnws/event/1/query?format=json&minmag=4&limit=20&orderby=time",
        )
        val day = System.currentTimeMillis() / 86_400_000L
        // Feeds are tried in order. The first event that qualifies ends the method, so each run
        // posts at most one quake.
        for (u in feeds) {
            val features = try {
                // A null body or a missing "features" array moves on to the next feed.
                val body = httpGet(u) ?: continue
                JSONObject(body).optJSONArray("features") ?: continue
            } catch (_: Exception) {
                continue
            }
            try {
                for (i in 0 until features.length()) {
                    val f = features.optJSONObject(i) ?: continue
                    val props = f.optJSONObject("properties") ?: continue
                    // Falls back from "mag" to "magnitude", and then to 0.0.
                    val mag = props.optDouble("mag", props.optDouble("magnitude", 0.0))
                    val place = props.optString("place", props.optString("flynn_region", props.optString("region", "Unknown")))
                    var id = f.optString("id", "")
                    // Without an "id", the "ids" field or magnitude plus place stands in as the
                    // id, cut to 40 characters.
                    if (id.isBlank()) {
                        id = props.optString("ids", "${mag}${place}").take(40)
                    }
                    if (id.isBlank() || wasSeen(ctx, id)) continue
                    val regional = isRegionalQuake(place)
                    // Regional places use the lower of the user minimum and 3.5. For example, with
                    // a minimum of 5.0, a regional 4.1 passes while a non-regional event needs
                    // 5.0.
                    val threshold = if (regional) minOf(minMag, 3.5f) else minMag
                    if (mag < threshold) continue

                    val slotKeys = (0..7).map { "quake_${day}_$it" }
                    // Eight quake slots per UTC day. Once all eight are seen, the method returns
                    // and no more quakes post that day.
                    val slot = slotKeys.firstOrNull { !wasSeen(ctx, it) } ?: return
                    markSeen(ctx, id)
                    markSeen(ctx, slot)
                    // Ids fall in 5500–5755 from the low eight bits of the event id's hashCode.
                    postNotification(ctx, 5500 + (id.hashCode() and 0xff),
                        "${String.format("🌍 زلزله %.1f ریشتر", mag)}",
                        place,
                        target = DiscoverHubActivity::class.java,
                        extraKey = "discover_section",
                        extraVal = "quake",
                    )
                    return
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun isRegionalQuake(place: String): Boolean {
        // Matches case-insensitive substrings of the place text against the listed names; for
        // example, "turkmen" matches any place containing it.
        val p = place.lowercase(Locale.ROOT)
        return listOf(
            "iran", "iraq", "turkey", "pakistan", "afghanistan", "armenia",
            "azerbaijan", "turkmen", "persian", "tehran", "shiraz", "tabriz",
            "kerman", "zagros", "makran",
        ).any { p.contains(it) }
    }

    private fun tryUfoTip(ctx: Context) {
        if (!NotificationPrefs.isUfo(ctx)) return
        if (!NotificationPrefs.canSendSoft(ctx)) return
        val dayKey = "ufo_${System.currentTimeMillis() / 86_400_000L}"
        if (wasSeen(ctx, dayKey)) return
        // Hours since the epoch, so the parity test uses UTC hours, not local ones.
        val hour = System.currentTimeMillis() / (60L * 60_000L)
        if (hour % 2 == 0L) return // فقط در ساعت‌های فرد
        // Marked before posting; the soft quota was already checked above.
        markSeen(ctx, dayKey)
        val (t, b) = UfoBank.format(ctx, UfoBank.tipForHour())
        postSoft(ctx, 5218, t, b)
    }

    private fun tryAnimalsTip(ctx: Context) {
        if (!NotificationPrefs.isAnimals(ctx)) return
        if (!NotificationPrefs.canSendSoft(ctx)) return
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Device-local hours 9 through 21 only.
        if (h !in 9 until 22) return
        // هر ~۶ ساعت یک ترفند حیوانات — از اسپم جلوگیری
        val slot = System.currentTimeMillis() / (6L * 60L * 60_000L)
        val k = "animals_tip_$slot"
        if (wasSeen(ctx, k)) return
        val tip = AnimalsBank.tipForHour()
        val en = LanguageManager.isEnglish(ctx)
        val name = if (en) tip.nameEn else tip.nameFa
        val title = "${if (en) "Animal · " else "حیوانات · "}$name"
        val body = if (en) tip.tipEn else tip.tipFa
        postSoft(ctx, 8811, title, cta(body))
        // Marked after postSoft, so the slot is consumed whether or not the post went out.
        markSeen(ctx, k)
        try {
            TonePack.playNotif(ctx)
        } catch (_: Exception) {
        }
    }

    private fun tryPhoneSecretTip(ctx: Context) {
        val dayKey = "phone_secret_tip_" + (System.currentTimeMillis() / 86_400_000L)
        if (wasSeen(ctx, dayKey)) return
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Skips local hours 1 through 5 without marking, so a later run the same day can still
        // post.
        if (h in 1..5) return
        markSeen(ctx, dayKey)
        // The tip is picked from the local hour.
        val tip = PhoneSecretsBank.tipForHour(h)
        val en = LanguageManager.isEnglish(ctx)
        val title = "${if (en) "Smart · " else "هوشمند · "}${if (en) tip.titleEn else tip.titleFa}"
        val body = if (en) {
            "${tip.code} — ${tip.tipEn} Open: Settings → Phone secrets (or CMD: secrets)"
        } else {
            "${tip.code} — ${tip.tipFa} مسیر: تنظیمات ← کدهای مخفی (یا CMD: secrets)"
        }
        postSoft(ctx, 5471, title, body, target = PhoneSecretsActivity::class.java)
    }

    private fun tryAppTipsAlert(ctx: Context) {
        val dayKey = "app_tips_${System.currentTimeMillis() / 86_400_000L}"
        if (wasSeen(ctx, dayKey)) return
        markSeen(ctx, dayKey)
        val tips = listOf(
            "CMD" to "Pro tip: open CMD for advanced tasks — like a mini DOS shell inside NERD_V.",
            "Pulse" to "Pulse shows today'''s combined FA+EN trends. Tap Charts in the nav bar.",
            "Split" to "Gaming + Split Tunnel = smoother play. Try it in VPN settings.",
            "Charts" to "Apple · Shazam · Spotify charts — filter DJ / Pop / Dance."
        )
        // Rotates daily by day % 4. For example, day 10 gives index 2.
        val pick = tips[((System.currentTimeMillis() / 86_400_000L % tips.size).toInt())]
        postSoft(ctx, 5470, "${pick.first}", pick.second)
    }

    companion object {
        const val CHANNEL_ID = "persian_vpn_alerts"
        /**
         * Preference file that holds the shared de-dupe list.
         */
        private const val PREF_DEDUP = "vpn_alert_dedup_v1"
        private const val PREF_PODCAST_WATCH = "vpn_podcast_watch_v1"
        private const val PREF_CHART_WATCH = "vpn_chart_watch_v1"
        private const val PREF_SOCIAL_WATCH = "vpn_social_watch_v1"
        /**
         * Key whose value is the pipe-joined list of seen event ids.
         */
        private const val KEY_SEEN = "seen_event_ids"
        /**
         * Cap on stored ids; markSeen drops the oldest entries beyond it.
         */
        private const val MAX_SEEN = 400

        fun postDirect(
            ctx: Context,
            id: Int,
            title: String,
            body: String,
            target: Class<*> = MainActivity::class.java,
            extraKey: String? = null,
            extraVal: String? = null,
        ): Boolean {
            // Creating the channel first lets this be called from outside the worker.
            ensureChannel(ctx)
            val i = Intent(ctx, target).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The extra is added only when the key is non-blank and the value non-null.
                if (!extraKey.isNullOrBlank() && extraVal != null) putExtra(extraKey, extraVal)
            }
            // The notification id doubles as the request code, so each id gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of a reused id.
            val pi = PendingIntent.getActivity(
                ctx,
                id,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_notify_jupiter))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            return try {
                // Posting with the same id replaces the earlier notification.
                NotificationManagerCompat.from(ctx).notify(id, notif)
                true
            } catch (_: SecurityException) {
                false
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Posts the daily DYK/Guinness notice immediately, bypassing the daily dedupe for that kind.
         */
        fun forceDiscoverNow(ctx: Context, kind: String): Boolean {
            val day = System.currentTimeMillis() / 86_400_000L
            val p = ctx.getSharedPreferences(PREF_DEDUP, Context.MODE_PRIVATE)
            // Both day keys of the chosen kind are removed from the seen list before posting.
            val clearKeys = when (kind) {
                "guinness" -> setOf("guinness_$day", "guinness2_$day")
                else       -> setOf("dyk_$day", "dyk2_$day")
            }
            val old = p.getString(KEY_SEEN, "")?.split('|')
                ?.filter { it.isNotBlank() && it !in clearKeys } ?: emptyList()
            p.edit().putString(KEY_SEEN, old.joinToString("|")).apply()

            return when (kind) {
                "guinness" -> {
                    val rec = GuinnessBank.daily()
                    // The text matches cta() inline, because cta belongs to the worker instance
                    // and the companion cannot call it.
                    val ok = postDirect(ctx, 5213, "${rec.icon} رکورد جهان — ${rec.titleFa}",
                        rec.bodyFa.trim() + "\n\nبرای دیدن جزئیات بیشتر، اپ را باز کنید.",
                        target = DiscoverHubActivity::class.java,
                        extraKey = "discover_section",
                        extraVal = "guinness",
                    )
                    if (ok) {
                        // Marking guinness2_<day> stops tryGuinnessAlert from posting again that
                        // day.
                        markSeenStatic(ctx, "guinness2_$day")
                        try {
                            TonePack.playNotif(ctx)
                        } catch (_: Exception) {
                        }
                    }
                    ok
                }
                else -> {
                    // Returns false when the fact bank gives no pick.
                    val fact = DidYouKnowBank.dailyPick(1).firstOrNull() ?: return false
                    val ok = postDirect(ctx, 5204, "${fact.icon} آیا می‌دانید — ${fact.categoryFa}",
                        fact.bodyFa.trim() + "\n\nبرای دیدن جزئیات بیشتر، اپ را باز کنید.",
                        target = DiscoverHubActivity::class.java,
                        extraKey = "discover_section",
                        extraVal = "dyk",
                    )
                    if (ok) {
                        markSeenStatic(ctx, "dyk2_$day")
                        try {
                            TonePack.playNotif(ctx)
                        } catch (_: Exception) {
                        }
                    }
                    ok
                }
            }
        }

        private fun markSeenStatic(ctx: Context, eventId: String) {
            val p = ctx.getSharedPreferences(PREF_DEDUP, Context.MODE_PRIVATE)
            // Same trimming as markSeen, so the list stays at or below MAX_SEEN.
            val old = p.getString(KEY_SEEN, "")?.split('|')?.filter { it.isNotBlank() }?.toMutableList() ?: mutableListOf()
            old.add(eventId)
            while (old.size > MAX_SEEN) old.removeAt(0)
            p.edit().putString(KEY_SEEN, old.joinToString("|")).apply()
        }

        fun ensureChannel(ctx: Context) {
            // Channels exist only on Android O and later; earlier versions skip this.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as is, so user changes to it are kept.
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            val ch = NotificationChannel(
                CHANNEL_ID,
                "NERD_V Alerts",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "News, VPN servers, daily notices"
                enableVibration(true)
            }
            mgr.createNotificationChannel(ch)
        }
    }

    private fun postSoft(
        ctx: Context,
        id: Int,
        title: String,
        body: String,
        target: Class<*> = MainActivity::class.java,
        extraKey: String? = null,
        extraVal: String? = null,
    ) {
        // With the soft quota exhausted, the post is skipped silently.
        if (!NotificationPrefs.canSendSoft(ctx)) return
        postNotification(ctx, id, title, body, target, extraKey, extraVal)
        // Counted toward the quota after the attempt, whether or not the post succeeded.
        NotificationPrefs.markSoftSent(ctx)
    }

    private fun postNotification(
        ctx: Context,
        id: Int,
        title: String,
        body: String,
        target: Class<*> = MainActivity::class.java,
        extraKey: String? = null,
        extraVal: String? = null,
    ): Boolean {
        val ok = postDirect(ctx, id, title, body, target, extraKey, extraVal)
        // The tone plays only when the notification was actually posted.
        if (ok) {
            try {
                TonePack.playNotif(ctx)
            } catch (_: Exception) {
            }
        }
        return ok
    }

    // ─── Dedupe ──────────────────────────────────────────────────────────────

    private fun wasSeen(ctx: Context, eventId: String): Boolean =
        (ctx.getSharedPreferences(PREF_DEDUP, Context.MODE_PRIVATE)
            .getString(KEY_SEEN, "") ?: "")
            .split('|')
            .any { it == eventId }

    /**
     * Read-modify-write of the shared list. For example, at 400 entries, adding one drops the
     * oldest.
     */
    private fun markSeen(ctx: Context, eventId: String) {
        val p = ctx.getSharedPreferences(PREF_DEDUP, Context.MODE_PRIVATE)
        val old = (p.getString(KEY_SEEN, "") ?: "")
            .split('|').filter { it.isNotBlank() }.toMutableList()
        old.add(eventId)
        while (old.size > MAX_SEEN) old.removeAt(0)
        p.edit().putString(KEY_SEEN, old.joinToString("|")).apply()
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private fun httpGet(urlStr: String): String? {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Both connect and read wait up to 12 seconds.
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36",
            )
            setRequestProperty("Accept", "application/json, application/geo+json, */*")
        }
        return try {
            val code = conn.responseCode
            // Any non-2xx status returns null; the finally block still disconnects.
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            // Network or read errors also return null, which tryQuakeAlert treats as "try the next
            // feed".
            null
        } finally {
            conn.disconnect()
        }
    }
}
