/*
 * Keeps notification settings in one private SharedPreferences file: topic on/off flags, the
 * earthquake magnitude threshold, the cadence mode, night silence and a per-day soft-notification
 * counter. It also turns those settings into WorkManager jobs. Most topic setters go through
 * putTopic, which stores the flag, moves cadence from off to normal when a topic is switched on,
 * and calls schedulePolling. schedulePolling first runs two one-time migrations, then enqueues or
 * cancels the periodic AlertPollWorker job depending on the master switch and wantsAnyAlert.
 * canSendSoft joins the master switch, the cadence-based daily cap, night hours and the counter
 * that markSoftSent advances.
 */
package com.telnefen.vpnpro

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * User-selectable alert topics, cadence and soft-notification limits.
 *
 * Defaults:
 * • News (news_important) — OFF
 * • Disasters / earthquake (≥4.5) — ON
 * • Did-you-know, Guinness and hashtag news — ON
 * • Everything else — OFF
 */
object NotificationPrefs {
    /**
     * Name of the preferences file; renaming it would start every setting again from the getters'
     * defaults, because the old file would no longer be read.
     */
    private const val PREF = "vpn_notification_prefs_v2"

    private const val KEY_NEWS = "news_important"
    private const val KEY_QUAKE_MAG = "quake_min_mag"    // negative = off
    private const val KEY_CHART = "chart_digest"
    private const val KEY_TIPS = "vpn_tips"
    private const val KEY_DYK = "dyk_facts"
    private const val KEY_GAME = "game_news"
    private const val KEY_SHEYDA = "sheyda_watch"
    private const val KEY_GUINNESS = "guinness_records"
    private const val KEY_HASHTAG = "hashtag_news_follow"
    private const val KEY_WEATHER = "weather_daily"
    private const val KEY_WORLD_NEWS = "world_news_daily"
    private const val KEY_TECH = "tech_news"
    private const val KEY_LIFE = "life_news"
    private const val KEY_HACK = "hack_daily"
    private const val KEY_SECURITY = "security_news"
    private const val KEY_SCIENCE = "science_news"
    private const val KEY_DISASTER = "disaster_news"
    private const val KEY_SERVER_UPDATE = "vpn_server_daily"
    private const val KEY_DAILY_NUDGE = "daily_use_nudge"
    private const val KEY_ENGAGE_2H = "engage_every_2h"
    private const val KEY_PODCAST_NEW = "podcast_new_ep"
    private const val KEY_APP_TIPS = "app_tips"
    private const val KEY_WOTD = "word_of_the_day"
    private const val KEY_SOCIAL_TREND = "social_trend_watch"
    private const val KEY_AI_MUSIC = "ai_music_week"
    private const val KEY_ANIMALS = "animals_tips"
    private const val KEY_SPORTS = "sports_news"
    private const val KEY_WRESTLING = "wrestling_news"
    private const val KEY_APARAT = "aparat_announce"
    private const val KEY_RATES = "gold_fx_digest"
    private const val KEY_CADENCE = "cadence_mode"
    private const val KEY_NIGHT_SILENT = "night_silent"

    const val CADENCE_NORMAL = "normal"
    private const val KEY_SOFT_DAY = "soft_day"
    private const val KEY_SOFT_COUNT = "soft_count"

const val CADENCE_QUIET = "quiet"
    const val CADENCE_HIGH = "high"

    /** Guards against re-entrant scheduling from putTopic. */
    @Volatile private var scheduling = false

    /**
     * Unique work name shared by the enqueue and cancel calls in schedulePolling; renaming it
     * would leave periodic work already enqueued under the old name with nothing to cancel it.
     */
    private const val WORK_NAME = "persian_vpn_alert_poll"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ─── Per-channel ON/OFF ──────────────────────────────────────

    /** Stores a topic toggle and reschedules polling. */
    private fun putTopic(ctx: Context, key: String, enabled: Boolean) {
        // apply updates the in-memory map at once and writes to disk later, so the bumpQuietIfOff
        // and schedulePolling calls below already see the new value.
        prefs(ctx).edit().putBoolean(key, enabled).apply()
        if (enabled) bumpQuietIfOff(ctx)
        // While a schedulePolling run started here is in progress, later putTopic calls still
        // store their flag but do not start another scheduling pass.
        if (!scheduling) {
            scheduling = true
            try { schedulePolling(ctx) } finally { scheduling = false }
        }
    }

    fun isNewsImportant(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NEWS, false)

    fun setNewsImportant(ctx: Context, on: Boolean) = putTopic(ctx, KEY_NEWS, on)

    /**
     * Earthquake minimum magnitude threshold; a negative value turns
     * earthquake alerts off. Defaults to 4.5.
     */
    fun getQuakeMinMag(ctx: Context): Float =
        prefs(ctx).getFloat(KEY_QUAKE_MAG, 4.5f)

    /**
     * Stores the threshold without calling schedulePolling; only a non-negative value, which
     * enables quake alerts, can move cadence from off to normal.
     */
    fun setQuakeMinMag(ctx: Context, mag: Float) {
        prefs(ctx).edit().putFloat(KEY_QUAKE_MAG, mag).apply()
        if (mag >= 0f) bumpQuietIfOff(ctx)
    }

    /** True if any earthquake alerts should be delivered. */
    fun isQuakeEnabled(ctx: Context): Boolean = getQuakeMinMag(ctx) >= 0f

    fun isChartDigest(ctx: Context): Boolean  = prefs(ctx).getBoolean(KEY_CHART, false)

    fun setChartDigest(ctx: Context, on: Boolean)  = putTopic(ctx, KEY_CHART, on)

    fun isVpnTips(ctx: Context): Boolean      = prefs(ctx).getBoolean(KEY_TIPS, false)
    fun setVpnTips(ctx: Context, on: Boolean)      = putTopic(ctx, KEY_TIPS, on)

    /**
     * Defaults to true, so on a fresh install wantsAnyAlert is already true through this topic
     * alone.
     */
    fun isDyk(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DYK, true)
    fun setDyk(ctx: Context, on: Boolean) { putTopic(ctx, KEY_DYK, on) }
    fun isGameNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_GAME, false)
    fun setGameNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_GAME, on)

    fun isSheyda(ctx: Context): Boolean      = prefs(ctx).getBoolean(KEY_SHEYDA, false)
    fun setSheyda(ctx: Context, on: Boolean)      = putTopic(ctx, KEY_SHEYDA, on)

    /** Default on. */
    fun isGuinness(ctx: Context): Boolean    = prefs(ctx).getBoolean(KEY_GUINNESS, true)
    fun setGuinness(ctx: Context, on: Boolean)    { putTopic(ctx, KEY_GUINNESS, on) }

    /** Default on. */
    fun isHashtagNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_HASHTAG, true)
    /**
     * The flag is stored and polling rescheduled first, then the same value is passed on to
     * HashtagNewsFollow.
     */
    fun setHashtagNews(ctx: Context, on: Boolean) {
        putTopic(ctx, KEY_HASHTAG, on)
        // Keep the hashtag monitor in sync
        HashtagNewsFollow.setEnabled(ctx, on)
    }

    fun isWeather(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WEATHER, false)
    fun setWeather(ctx: Context, on: Boolean) = putTopic(ctx, KEY_WEATHER, on)
    fun isWorldNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WORLD_NEWS, false)
    fun setWorldNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_WORLD_NEWS, on)
    fun isWordOfDay(ctx: Context): Boolean  = prefs(ctx).getBoolean(KEY_WOTD, false)
    fun setWordOfDay(ctx: Context, on: Boolean)  = putTopic(ctx, KEY_WOTD, on)
    fun isTechNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_TECH, false)
    fun setTechNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_TECH, on)
    fun isLifeNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_LIFE, false)
    fun setLifeNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_LIFE, on)
    fun isHackNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_HACK, false)
    fun setHackNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_HACK, on)
    fun isSecurityNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SECURITY, false)
    fun setSecurityNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_SECURITY, on)
    fun isScienceNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SCIENCE, false)
    fun setScienceNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_SCIENCE, on)
    /**
     * Defaults to true, like the did-you-know, Guinness and hashtag topics and the 4.5 quake
     * threshold.
     */
    fun isDisasters(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DISASTER, true)
    fun setDisasters(ctx: Context, on: Boolean) = putTopic(ctx, KEY_DISASTER, on)
    /** Default off. */
    fun isServerUpdate(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SERVER_UPDATE, false)
    fun setServerUpdate(ctx: Context, on: Boolean) = putTopic(ctx, KEY_SERVER_UPDATE, on)
    fun isDailyNudge(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_DAILY_NUDGE, false)
    fun setDailyNudge(ctx: Context, on: Boolean) = putTopic(ctx, KEY_DAILY_NUDGE, on)
    fun isEngage2h(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENGAGE_2H, false)
    fun setEngage2h(ctx: Context, on: Boolean) = putTopic(ctx, KEY_ENGAGE_2H, on)
    fun isPodcastNew(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_PODCAST_NEW, false)
    fun setPodcastNew(ctx: Context, on: Boolean) = putTopic(ctx, KEY_PODCAST_NEW, on)
    fun isSocialTrend(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SOCIAL_TREND, false)
    fun setSocialTrend(ctx: Context, on: Boolean) = putTopic(ctx, KEY_SOCIAL_TREND, on)
    fun isAiMusic(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_AI_MUSIC, false)
    fun setAiMusic(ctx: Context, on: Boolean) = putTopic(ctx, KEY_AI_MUSIC, on)

    // ─── Unified settings ─────────────────────────────────────────

    const val CADENCE_OFF = "off"
    /**
     * A stored non-blank value always wins, even a string that matches none of the CADENCE
     * constants. Only when nothing is stored is the mode derived from wantsAnyAlert.
     */
    fun cadenceMode(ctx: Context): String {
        val v = prefs(ctx).getString(KEY_CADENCE, null)
        if (!v.isNullOrBlank()) return v
        // Default: "normal" if at least one topic is on, otherwise "off"
        return if (wantsAnyAlert(ctx)) CADENCE_NORMAL else CADENCE_OFF
    }
    /**
     * Stores the mode as given without validation or rescheduling; dailySoftCap treats any unknown
     * value like normal.
     */
    fun setCadenceMode(ctx: Context, mode: String) {
        prefs(ctx).edit().putString(KEY_CADENCE, mode).apply()
    }

    fun nightSilent(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_NIGHT_SILENT, true)
    fun setNightSilent(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_NIGHT_SILENT, on).apply()

    /** Default off. */
    fun isAppTips(ctx: Context): Boolean { val p=prefs(ctx); return p.getBoolean("app_tips", false) }
    /**
     * Writes the literal key "app_tips", the same string as KEY_APP_TIPS, which silenceAll clears.
     */
    fun setAppTips(ctx: Context, on: Boolean) { putTopic(ctx, "app_tips", on) }

    /** Default off. */
    fun isAnimals(ctx: Context): Boolean= prefs(ctx).getBoolean(KEY_ANIMALS, false)
    fun setAnimals(ctx: Context, on: Boolean) { putTopic(ctx, KEY_ANIMALS, on) }

    /** UFO / sky digest — DEFAULT OFF. */
    fun isUfo(ctx: Context): Boolean = prefs(ctx).getBoolean("topic_ufo_sky", false)
    /**
     * The literal key "topic_ufo_sky" is repeated in silenceAll; both places must change together.
     */
    fun setUfo(ctx: Context, on: Boolean) = putTopic(ctx, "topic_ufo_sky", on)

    /** Daily cap on soft notifications for the current cadence mode. */
    fun dailySoftCap(ctx: Context): Int = when (cadenceMode(ctx)) {
        // Off still allows 24 while any topic is on, so a stored "off" does not block soft alerts
        // by itself; the cap is 0 only when every topic is off. Example: quiet gives 12, high 48,
        // normal or an unknown string 24.
        CADENCE_OFF -> if (wantsAnyAlert(ctx)) 24 else 0
        CADENCE_QUIET -> 12
        CADENCE_HIGH -> 48
        else -> 24
    }

    /**
     * Uses the device's local date as eight digits, year then month then day, with US locale so
     * the digits are always ASCII; the counter therefore resets at local midnight.
     */
    private fun dayKey(): String =
        java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())

    fun softSentToday(ctx: Context): Int {
        val p = prefs(ctx)
        // When no day is stored or the stored day is an earlier one, the stored count belongs to a
        // past day and is reported as 0.
        if (p.getString(KEY_SOFT_DAY, "") != dayKey()) return 0
        return p.getInt(KEY_SOFT_COUNT, 0)
    }

    fun markSoftSent(ctx: Context) {
        val k = dayKey()
        val p = prefs(ctx)
        val e = p.edit()
        // The first mark on a new day writes the day and restarts the count at 1; later marks on
        // the same day add one. Example: stored count 3 for today becomes 4.
        if (p.getString(KEY_SOFT_DAY, "") != k) {
            e.putString(KEY_SOFT_DAY, k).putInt(KEY_SOFT_COUNT, 1)
        } else {
            e.putInt(KEY_SOFT_COUNT, p.getInt(KEY_SOFT_COUNT, 0) + 1)
        }
        e.apply()
    }

    /** Soft-topic gate: master switch + cadence + night + daily cap. */
    fun canSendSoft(ctx: Context): Boolean {
        // Checks run in order and stop at the first failure: master switch, a cap above zero,
        // night hours, then today's count.
        if (!AppSettingsStore.masterNotifOn(ctx)) return false
        if (dailySoftCap(ctx) <= 0) return false
        // HOUR_OF_DAY is 0 to 23 in local time, so 0..6 blocks from midnight until 06:59 when
        // night silence is on, which is its default.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        if (nightSilent(ctx) && hour in 0..6) return false
        // The cap is read again here. Example: normal cadence gives 24, so after 24 marks today
        // this returns false until the date changes.
        return softSentToday(ctx) < dailySoftCap(ctx)
    }

    // ─── Permission + manual test ─────────────────────────────────

    fun hasPostPermission(ctx: Context): Boolean {
        // Before API 33 notification posting needs no runtime permission, so older devices always
        // report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Fires one notification immediately so the user can confirm tone/banner works on this device. */
    fun sendTestNow(ctx: Context): Boolean {
        // Returns false without posting when the permission is missing; otherwise it posts through
        // AlertPollWorker.postDirect and reports true.
        if (!hasPostPermission(ctx)) return false
        AlertPollWorker.postDirect(
            ctx,
            7999,
            "اعلان تست NERD_V",
            "اگه اینو دیدی، نوتیف روی این گوشی کار می‌کنه."
        )
        // Any exception from playing the tone is swallowed, so a tone failure never changes the
        // true result once the notification was posted.
        try {
            com.telnefen.vpnpro.TonePack.playNotif(ctx)
        } catch (_: Exception) {}
        return true
    }

    /**
     * Does nothing below API 33 or when the permission is already granted. Otherwise the user's
     * answer arrives in the activity's permission-result callback with this request code, 4401 by
     * default.
     */
    fun requestPostNotifications(activity: Activity, requestCode: Int = 4401) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            requestCode
        )
    }

    // ─── Sport + media channels ───────────────────────────────────

    /** Sports news. OFF by default. */
    fun isSportsNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SPORTS, false)
    fun setSportsNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_SPORTS, on)

    /** Wrestling news. OFF by default. */
    fun isWrestlingNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WRESTLING, false)
    fun setWrestlingNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_WRESTLING, on)

    /** Aparat announcements. OFF by default. */
    fun isAparatAnnounce(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_APARAT, false)
    fun setAparatAnnounce(ctx: Context, on: Boolean) = putTopic(ctx, KEY_APARAT, on)

    fun isRatesNews(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_RATES, false)
    fun setRatesNews(ctx: Context, on: Boolean) = putTopic(ctx, KEY_RATES, on)

    /**
     * Only moves cadence from off to normal, and only when at least one topic is on. Quiet and
     * high are left as they are.
     */
    fun bumpQuietIfOff(ctx: Context) {
        // If cadence is off while some topic is on, switch back to normal cadence.
        if (cadenceMode(ctx) == CADENCE_OFF && wantsAnyAlert(ctx)) {
            setCadenceMode(ctx, CADENCE_NORMAL)
        }
    }

/** Master OFF + everything OFF. Earthquake=OFF, cadence=off. */
    fun silenceAll(ctx: Context) {
        // The master switch goes off first, so schedulePolling at the end takes the cancel branch.
        AppSettingsStore.setMasterNotifOn(ctx, false)
        // Every key read by wantsAnyAlert is cleared here and the quake threshold is set negative,
        // so wantsAnyAlert returns false afterwards. The migration flags are set to true so the
        // migrations in schedulePolling do not switch disaster, quake or did-you-know alerts back
        // on.
        prefs(ctx).edit()
            .putBoolean(KEY_NEWS, false)
            .putBoolean(KEY_CHART, false)
            .putBoolean(KEY_TIPS, false)
            .putBoolean(KEY_DYK, false)
            .putBoolean(KEY_GAME, false)
            .putBoolean(KEY_SHEYDA, false)
            .putBoolean(KEY_GUINNESS, false)
            .putBoolean(KEY_HASHTAG, false)
            .putBoolean(KEY_WEATHER, false)
            .putBoolean(KEY_WORLD_NEWS, false)
            .putBoolean(KEY_WOTD, false)
            .putBoolean(KEY_TECH, false)
            .putBoolean(KEY_LIFE, false)
            .putBoolean(KEY_HACK, false)
            .putBoolean(KEY_SECURITY, false)
            .putBoolean(KEY_SCIENCE, false)
            .putBoolean(KEY_DISASTER, false)
            .putBoolean(KEY_SERVER_UPDATE, false)
            .putBoolean(KEY_DAILY_NUDGE, false)
            .putBoolean(KEY_ENGAGE_2H, false)
            .putBoolean(KEY_PODCAST_NEW, false)
            .putBoolean(KEY_SOCIAL_TREND, false)
            .putBoolean(KEY_AI_MUSIC, false)
            .putBoolean(KEY_APP_TIPS, false)
            .putBoolean("topic_ufo_sky", false)
            .putBoolean(KEY_ANIMALS, false)
            .putBoolean(KEY_SPORTS, false)
            .putBoolean(KEY_WRESTLING, false)
            .putBoolean(KEY_APARAT, false)
            .putBoolean(KEY_RATES, false)
            .putFloat(KEY_QUAKE_MAG, -1f)
            .putString(KEY_CADENCE, CADENCE_OFF)
            .putBoolean("safety_alerts_v24", true)
.putBoolean("discover_soft_v1", true)
.putBoolean("discover_soft_v2", true).putBoolean("discover_hashtag_v1", true)
.apply()
        // With the master switch off this cancels the periodic poll and runs the two rescheduleAll
        // calls.
        schedulePolling(ctx)
    }

    /**
     * The OR stops at the first topic that is on. A new topic added to the object needs a getter
     * here and a reset in silenceAll, or silenceAll would no longer make this false.
     */
    fun wantsAnyAlert(ctx: Context): Boolean =
        isNewsImportant(ctx)
            || isWorldNews(ctx)
            || isGameNews(ctx)
            || isTechNews(ctx)
            || isLifeNews(ctx)
            || isHackNews(ctx)
            || isSecurityNews(ctx)
            || isScienceNews(ctx)
     || isSportsNews(ctx) || isWrestlingNews(ctx) || isAparatAnnounce(ctx)
|| isDisasters(ctx)
            || isQuakeEnabled(ctx)
            || isWeather(ctx)
            || isDyk(ctx)
            || isGuinness(ctx)
            || isAnimals(ctx)
            || isUfo(ctx) || isAppTips(ctx) || isVpnTips(ctx)
            || isServerUpdate(ctx) || isDailyNudge(ctx) || isEngage2h(ctx)
            || isWordOfDay(ctx)
            || isChartDigest(ctx)
            || isPodcastNew(ctx)
            || isSheyda(ctx)
            || isSocialTrend(ctx)
            || isAiMusic(ctx)
            ||isRatesNews(ctx)
            || isHashtagNews(ctx)

    fun schedulePolling(ctx: Context) {
        // The migrations run before the decision below so that restored defaults and their cadence
        // bump count toward wantsAnyAlert.
        migrateSafetyAlerts(ctx)
        migrateDiscoverSoftNotices(ctx)
        val app = ctx.applicationContext
        if (AppSettingsStore.masterNotifOn(ctx) && wantsAnyAlert(ctx)) {
            // WorkManager does not run periodic work more often than every 15 minutes, so smaller
            // settings are raised. Example: 5 becomes 15, while 30 stays 30.
            val mins = AppSettingsStore.notifIntervalMin(ctx).toLong().coerceAtLeast(15L)
            val req = PeriodicWorkRequest.Builder(
                AlertPollWorker::class.java, mins, TimeUnit.MINUTES
            ).build()
            // UPDATE changes the spec of existing work with this unique name instead of adding a
            // second periodic job, so repeated calls keep one job.
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
            // The periodic job's first run is not immediate, so a one-shot poll is queued too; it
            // repeats the master and topic check itself.
            enqueueImmediatePoll(ctx)
            IranDigestScheduler.rescheduleAll(ctx)
            DykClock.rescheduleAll(ctx)
} else {
            // IranDigestScheduler and DykClock are rescheduled in both branches, so they are also
            // told when polling stops.
            WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME)
            IranDigestScheduler.rescheduleAll(ctx)
            DykClock.rescheduleAll(ctx)
}
    }

    fun enqueueImmediatePoll(ctx: Context) {
        // Uses the same gate as schedulePolling, so no one-shot poll is queued while alerts are
        // off.
        if (!AppSettingsStore.masterNotifOn(ctx) || !wantsAnyAlert(ctx)) return
        val req = OneTimeWorkRequest.Builder(AlertPollWorker::class.java).build()
        // REPLACE cancels a still-pending one-shot poll and enqueues this one, so quick repeated
        // calls leave one poll queued.
        WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
            "persian_vpn_alert_now",
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    /** One-time: turn disaster and earthquake alerts on if both were off, and fill in missing defaults. */
    fun migrateSafetyAlerts(ctx: Context) {
        val p = prefs(ctx)
        // Runs only once per install; the flag is written in the same edit as the changes below.
        if (p.getBoolean("safety_alerts_v24", false)) return
        val e = p.edit().putBoolean("safety_alerts_v24", true)
        // isDisasters reads true when the key is missing and isQuakeEnabled is false only for a
        // stored negative value, so this branch needs both to have been turned off. Example:
        // disaster stored false and threshold -1 become true and 4.5.
        if (!isDisasters(ctx) && !isQuakeEnabled(ctx)) {
            e.putBoolean(KEY_DISASTER, true)
            e.putFloat(KEY_QUAKE_MAG, 4.5f)
        } else {
            // When at least one is on, only missing keys are filled in, so a choice the user
            // stored is kept.
            if (!p.contains(KEY_DISASTER)) e.putBoolean(KEY_DISASTER, true)
            if (!p.contains(KEY_QUAKE_MAG)) e.putFloat(KEY_QUAKE_MAG, 4.5f)
        }
        e.apply()
        // Restoring these topics can mean cadence has to leave off.
        bumpQuietIfOff(ctx)
    }

/** One-time: turn did-you-know facts on and mark the discover migrations as done. */
    fun migrateDiscoverSoftNotices(ctx: Context) {
        val p=prefs(ctx)
        // Until the v2 flag is set, did-you-know is switched on again even if it was stored off;
        // silenceAll sets this flag to prevent that.
        if (!p.getBoolean("discover_soft_v2", false)) {
            p.edit()
                .putBoolean("discover_soft_v1", true)
                .putBoolean("discover_soft_v2", true)
                .putBoolean(KEY_DYK, true)
                .apply()
            bumpQuietIfOff(ctx)
        }
        // Only records that this step has run; it changes no topic.
        if (!p.getBoolean("discover_hashtag_v1", false)) {
            p.edit().putBoolean("discover_hashtag_v1", true).apply()
        }
    }

    /**
     * Stops without changing anything if the master switch is off or posting is not permitted.
     */
    fun sendDiscoverNow(ctx: Context, kind: String): Boolean {
        if (!AppSettingsStore.masterNotifOn(ctx)) return false
        if (!hasPostPermission(ctx)) return false
        // Kind "guinness" enables Guinness and any other kind enables did-you-know. This goes
        // through putTopic, so polling is rescheduled before the forced send, whose result is
        // returned.
        if (kind == "guinness") setGuinness(ctx, true) else setDyk(ctx, true)
        return AlertPollWorker.forceDiscoverNow(ctx, kind)
    }

}
