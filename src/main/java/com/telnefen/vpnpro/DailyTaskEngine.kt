package com.telnefen.vpnpro

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Daily tasks: a per-day count for each progress key; a task whose count reaches its need is
 * marked done through UserProgressStore.markDailyTaskDone, which pays its XP once a day.
 */
object DailyTaskEngine {

    private const val PREF = "daily_task_progress_v1"
    private const val KEY_DAY = "day"
    private const val KEY_COUNTS = "counts"

    val TASKS: List<DailyTaskDef> = listOf(
        DailyTaskDef("d_chart", "یک چارت را باز کن", "Open a chart", 15, "d_chart"),
        DailyTaskDef("d_search", "یک آهنگ جستجو کن", "Search for a song", 10, "search"),
        DailyTaskDef("d_full_play", "۳ آهنگ کامل پخش کن", "Play 3 full tracks", 30, "full_play", 3),
        DailyTaskDef("d_player_min", "۱۰ دقیقه با پلیر گوش بده", "Listen 10 minutes in the player", 30, "d_player_min", 10),
        DailyTaskDef("d_refer", "کد دعوتت را شیر کن", "Share your invite code", 20, "refer"),
        DailyTaskDef("d_green", "با گیت سبز وصل شو", "Connect through a green gate", 20, "green"),
        DailyTaskDef("d_xp", "امروز ۱۰۰ XP بگیر", "Earn 100 XP today", 25, "xp", 100),
        DailyTaskDef("d_gift_sub", "اشتراک هدیه بده", "Gift a subscription", 100, "gift_sub"),
        DailyTaskDef("d_vip_buy", "VIP بگیر", "Get VIP", 100, "vip_buy"),
    )

    /** XP granted since the last call that had a context; counted into "xp" on that call. */
    private val pendingXp = AtomicInteger(0)

    fun noteGrantedXp(xp: Int) {
        if (xp > 0) pendingXp.addAndGet(xp)
    }

    fun completeByAction(ctx: Context, action: String) = bump(ctx, action)

    fun markProgress(ctx: Context, key: String) = bump(ctx, key)

    fun onFullPlay(ctx: Context) = bump(ctx, "full_play")

    /** Today's count for a progress key. */
    fun progress(ctx: Context, key: String): Int = synchronized(this) { counts(ctx).optInt(key, 0) }

    private fun counts(ctx: Context): JSONObject {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (p.getString(KEY_DAY, "") != UserProgressStore.dayKey()) return JSONObject()
        return try { JSONObject(p.getString(KEY_COUNTS, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    }

    private fun bump(ctx: Context, key: String) {
        val due = synchronized(this) {
            val c = counts(ctx)
            c.put(key, c.optInt(key, 0) + 1)
            c.put("xp", c.optInt("xp", 0) + pendingXp.getAndSet(0))
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_DAY, UserProgressStore.dayKey())
                .putString(KEY_COUNTS, c.toString())
                .apply()
            TASKS.filter { c.optInt(it.progressKey, 0) >= it.need }
        }
        val done = UserProgressStore.doneDailyTasks(ctx)
        due.filter { it.id !in done }.forEach { UserProgressStore.markDailyTaskDone(ctx, it.id, it.xp) }
    }
}
