package com.telnefen.vpnpro

import android.app.Activity
import android.content.Context

/**
 * The 100 achievements and their conditions over UserProgressStore. Each id names its condition:
 * lvl_N (level), streak_N (best streak), ref_N (referrals), stat_KEY_N (lifetime stat) and
 * batch_extra_N (N × 500 XP earned, level and bank together). Unlocks pay through
 * UserProgressStore.unlockAchievement; addXp is never called here, because it calls back.
 */
object AchievementEngine {

    val ALL: List<AchievementDef> by lazy { AchievementEngineAllCatalog() }

    fun rarityWeight(rarity: String): Int = when (rarity.lowercase()) {
        "uncommon" -> 1
        "rare" -> 2
        "epic" -> 3
        "legendary" -> 4
        "mythic" -> 5
        "ultra" -> 6
        else -> 0
    }

    private fun xpFor(rarity: String): Int = when (rarity) {
        "uncommon" -> 40
        "rare" -> 80
        "epic" -> 150
        "legendary" -> 250
        "mythic" -> 400
        "ultra" -> 500
        else -> 20
    }

    private fun def(
        id: String, titleFa: String, titleEn: String, descFa: String, descEn: String,
        icon: String, category: String, rarity: String, isSuper: Boolean = false,
    ) = AchievementDef(id, titleFa, titleEn, descFa, descEn, icon, xpFor(rarity), category, isSuper, rarity)

    fun buildCatalog(): List<AchievementDef> {
        val out = ArrayList<AchievementDef>()
        listOf(2 to "common", 5 to "common", 10 to "uncommon", 20 to "rare", 35 to "epic",
            50 to "legendary", 75 to "mythic", 100 to "ultra").forEach { (n, r) ->
            out += def("lvl_$n", "سطح $n", "Level $n", "به سطح $n رسیدی", "you reached level $n", "⭐", "level", r)
        }
        listOf(3 to "common", 7 to "uncommon", 14 to "rare", 30 to "epic", 60 to "legendary",
            100 to "mythic", 365 to "ultra").forEach { (n, r) ->
            out += def("streak_$n", "$n روز پیاپی", "$n-day streak", "$n روز پشت سر هم سر زدی", "you came back $n days in a row", "🔥", "streak", r)
        }
        listOf(1 to "rare", 2 to "rare", 5 to "epic", 10 to "legendary", 20 to "mythic",
            50 to "mythic", 100 to "ultra").forEach { (n, r) ->
            out += def("ref_$n", "سوپر دعوت · $n", "Super referral · $n", "$n نفر را دعوت کردی", "you invited $n people", "👑", "referral", r, isSuper = true)
        }
        listOf(1 to "common", 10 to "uncommon", 30 to "rare", 100 to "epic", 365 to "legendary").forEach { (n, r) ->
            out += def("stat_logins_$n", "$n ورود", "$n logins", "$n روز اپ را باز کردی", "you opened the app on $n days", "📅", "logins", r)
        }
        listOf(1 to "common", 10 to "uncommon", 50 to "rare", 100 to "epic", 500 to "legendary").forEach { (n, r) ->
            out += def("stat_daily_tasks_$n", "$n تسک روزانه", "$n daily tasks", "$n تسک روزانه انجام دادی", "you finished $n daily tasks", "✅", "tasks", r)
        }
        listOf(1 to "common", 10 to "rare").forEach { (n, r) ->
            out += def("stat_ref_code_share_$n", "کد دعوت · $n", "Invite code · $n", "کد دعوتت را $n بار شیر کردی", "you shared your invite code $n times", "📨", "referral", r)
        }
        out += def("stat_open_app_book_1", "کتاب مخفی", "Secret book", "کتاب مخفی اپ را پیدا کردی", "you found the app's secret book", "📖", "secret", "rare")
        out += def("stat_gift_sub_1", "هدیهٔ اشتراک", "Premium gift", "به یک نفر اشتراک هدیه دادی", "you gifted a subscription", "🎁", "gift", "epic")
        var n = 1
        while (out.size < 100) {
            out += def("batch_extra_$n", "XP · ${n * 500}", "XP · ${n * 500}", "${n * 500} XP جمع کردی", "you earned ${n * 500} XP", "💠", "xp", "common")
            n++
        }
        return out
    }

    private fun met(ctx: Context, id: String): Boolean {
        val n = id.substringAfterLast('_').toLongOrNull() ?: return false
        return when {
            id.startsWith("lvl_") -> UserProgressStore.getLevel(ctx) >= n
            id.startsWith("streak_") -> UserProgressStore.bestStreak(ctx) >= n
            id.startsWith("ref_") -> UserProgressStore.getReferralCount(ctx) >= n
            id.startsWith("batch_extra_") -> UserProgressStore.getXp(ctx) + UserProgressStore.getBankedXp(ctx) >= n * 500
            id.startsWith("stat_") -> UserProgressStore.getStat(ctx, id.removePrefix("stat_").substringBeforeLast('_')) >= n
            else -> false
        }
    }

    /** Unlocks every achievement whose condition now holds; returns them rarest first. */
    @Synchronized
    private fun evaluate(ctx: Context): List<AchievementDef> {
        val done = UserProgressStore.unlockedIds(ctx)
        return ALL.filter { it.id !in done && met(ctx, it.id) }
            .filter { UserProgressStore.unlockAchievement(ctx, it.id, it.xp) }
            .sortedWith(AchievementEngineEvaluateComparator())
    }

    /** Announces new unlocks only when ctx is an activity. */
    fun evaluateMaybeAnnounce(ctx: Context) {
        val fresh = evaluate(ctx)
        if (ctx is Activity) AchievementUnlockOverlay.showQueue(ctx, fresh)
    }

    fun evaluateAndAnnounce(activity: Activity) {
        AchievementUnlockOverlay.showQueue(activity, evaluate(activity))
    }
}
