/*
 * Holds a fixed catalog of short tone sequences and three saved choices (notification, loading,
 * engine), and plays a chosen sequence off the calling thread. The choices are stored as ids in a
 * private preferences file. The getters fall back to a default id, and byId turns any unknown id
 * into the first catalog entry, so a stale saved id still plays something. Each play runs the
 * sequence on a new thread with a ToneGenerator. If anything throws, it plays the system's default
 * notification sound instead, and it releases the generator in every case.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

object TonePack {
    // Each tone is a sequence of (ToneGenerator tone type, duration in ms).
    val ALL: List<AppTone> = listOf(
        AppTone("soft_chime", "Soft Chime", "زنگ نرم", listOf(25 to 180)),
        AppTone("neon_pulse", "Neon Pulse", "پالس نئون", listOf(1 to 90, 5 to 90, 9 to 120)),
        AppTone("radar_blip", "Radar Blip", "بل یپ رادار", listOf(93 to 160)),
        AppTone("coin_drop", "Coin Drop", "سکه", listOf(24 to 70, 28 to 90)),
        AppTone("glass_tap", "Glass Tap", "تق شیشه", listOf(26 to 120)),
        AppTone("ocean_ping", "Ocean Ping", "پینگ اقیانوس", listOf(44 to 140)),
        AppTone("forest_click", "Forest Click", "کلیک جنگل", listOf(10 to 80)),
        AppTone("metro_tick", "Metro Tick", "تیک مترو", listOf(27 to 60, 27 to 60)),
        AppTone("vault_open", "Vault Open", "باز شدن گاوصندوق", listOf(41 to 200)),
        AppTone("laser_zip", "Laser Zip", "لیزر", listOf(12 to 50, 13 to 50, 14 to 50, 15 to 80)),
        AppTone("soft_bell", "Soft Bell", "زنگوله", listOf(86 to 200)),
        AppTone("double_knock", "Double Knock", "دوبار در زدن", listOf(24 to 60, 24 to 60)),
        AppTone("iris_scan", "Iris Scan", "اسکن عنبیه", listOf(53 to 80, 53 to 80, 53 to 80)),
        AppTone("bubble_pop", "Bubble Pop", "ترکیدن حباب", listOf(0 to 70)),
        AppTone("night_whisper", "Night Whisper", "نجوای شب", listOf(98 to 40, 25 to 100)),
        AppTone("engine_arm", "Engine Arm", "آماده موتور", listOf(91 to 180)),
        AppTone("pass_ping", "Pass Ping", "پینگ پاس", listOf(25 to 100, 25 to 100)),
        AppTone("fail_thud", "Fail Thud", "ضربه فیل", listOf(26 to 220)),
        AppTone("heal_spark", "Heal Spark", "جرقه هیل", listOf(2 to 60, 6 to 60, 8 to 90)),
        AppTone("load_spin", "Load Spin", "چرخش لود", listOf(1 to 40, 2 to 40, 3 to 40, 4 to 40)),
        AppTone("vip_fanfare", "VIP Fanfare", "فن\u200cفار VIP", listOf(42 to 120, 41 to 160)),
        AppTone("quake_alert", "Quake Alert", "هشدار زلزله", listOf(92 to 280)),
        AppTone("news_tick", "News Tick", "تیک خبر", listOf(28 to 90)),
        AppTone("dict_flip", "Dict Flip", "ورق دیکشنری", listOf(7 to 70, 9 to 70)),
        AppTone("animal_chirp", "Animal Chirp", "جیک حیوان", listOf(4 to 50, 8 to 80)),
        AppTone("chart_rise", "Chart Rise", "صعود چارت", listOf(1 to 50, 3 to 50, 5 to 80)),
        AppTone("download_done", "Download Done", "دانلود تموم", listOf(25 to 120, 41 to 120)),
        AppTone("vpn_lock", "VPN Lock", "قفل VPN", listOf(44 to 100, 25 to 100)),
        AppTone("vpn_drop", "VPN Drop", "قطع VPN", listOf(39 to 180)),
        AppTone("proxy_green", "Proxy Green", "پروکسی سبز", listOf(5 to 60, 25 to 100)),
        AppTone("message_pop", "Message Pop", "پیام", listOf(24 to 80)),
        AppTone("secret_code", "Secret Code", "کد مخفی", listOf(12 to 70, 13 to 70, 14 to 70)),
        AppTone("morning_soft", "Morning Soft", "صبح آرام", listOf(86 to 160)),
        AppTone("focus_snap", "Focus Snap", "اسنپ فوکوس", listOf(27 to 70)),
        AppTone("crystal", "Crystal", "کریستال", listOf(9 to 60, 6 to 60, 3 to 90)),
        AppTone("ember", "Ember", "اخگر", listOf(55 to 140)),
        AppTone("aurora", "Aurora", "شفق", listOf(2 to 70, 4 to 70, 6 to 70, 8 to 90)),
        AppTone("comet", "Comet", "دنباله\u200cدار", listOf(53 to 60, 54 to 60, 55 to 90)),
        AppTone("silk", "Silk", "ابریشم", listOf(25 to 140)),
        AppTone("thunder_soft", "Thunder Soft", "رعد نرم", listOf(37 to 200))
    )

    /**
     * Name of the SharedPreferences file that holds all three saved tone ids.
     */
    private const val PREF = "tone_pack"
    private const val KEY_NOTIF = "notif_tone_id"
    private const val KEY_LOAD = "load_tone_id"
    private const val KEY_ENGINE = "engine_tone_id"

    /**
     * getString returns the default when the key was never written, and the elvis keeps the result
     * type non-null.
     */
    fun notifToneId(ctx: Context): String = prefs(ctx).getString(KEY_NOTIF, "soft_chime") ?: "soft_chime"
    fun loadToneId(ctx: Context): String = prefs(ctx).getString(KEY_LOAD, "load_spin") ?: "load_spin"
    fun engineToneId(ctx: Context): String = prefs(ctx).getString(KEY_ENGINE, "engine_arm") ?: "engine_arm"

    /**
     * Any string is stored without checking it against ALL, and apply writes in the background. An
     * id that matches no tone is only resolved later, by byId at play time.
     */
    fun setNotifToneId(ctx: Context, id: String) { prefs(ctx).edit().putString(KEY_NOTIF, id).apply() }
    fun setLoadToneId(ctx: Context, id: String) { prefs(ctx).edit().putString(KEY_LOAD, id).apply() }
    fun setEngineToneId(ctx: Context, id: String) { prefs(ctx).edit().putString(KEY_ENGINE, id).apply() }

    /**
     * Linear search by id. For example, byId("missing") finds nothing and returns the first entry,
     * soft_chime.
     */
    fun byId(id: String): AppTone = ALL.firstOrNull { it.id == id } ?: ALL.first()

    fun play(ctx: Context, id: String) {
        val tone = byId(id)
        val ui = Handler(Looper.getMainLooper())
        Thread {
            var tg: ToneGenerator? = null
            try {
                // Plays on the notification stream at volume 80 out of ToneGenerator's 0 to 100
                // range. If the constructor throws, tg stays null and control goes to the
                // fallback.
                tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                tone.seq.forEach { (t, ms) ->
                    tg.startTone(t, ms)
                    // startTone returns without waiting, so this sleep spaces the steps and stops
                    // each tone from cutting off the last. For example, laser_zip sleeps 80, 80,
                    // 80 and 110 ms, 350 ms in all.
                    Thread.sleep((ms + 30).toLong())
                }
            } catch (_: Exception) {
                // fall back to the system notification sound
                tryPlaySystemFallback(ctx)
            } finally {
                // Runs on success and on failure; an error while releasing is swallowed so it
                // cannot escape the thread.
                try { tg?.release() } catch (_: Exception) {}
            }
        }.start()
        ui.post {}
    }

    /**
     * Each shortcut reads the saved id for its role and plays it, so a new choice takes effect on
     * the next call.
     */
    fun playNotif(ctx: Context) = play(ctx, notifToneId(ctx))
    fun playLoad(ctx: Context) = play(ctx, loadToneId(ctx))
    fun playEngine(ctx: Context) = play(ctx, engineToneId(ctx))

    /**
     * Used only from play's catch block, on the background thread. r?.play() does nothing when no
     * ringtone is returned, and any exception is dropped.
     */
    private fun tryPlaySystemFallback(ctx: Context) {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(ctx, uri)
            r?.play()
        } catch (_: Exception) {}
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
