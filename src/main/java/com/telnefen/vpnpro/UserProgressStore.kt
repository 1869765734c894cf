/*
 * Keeps a user's progression in one private SharedPreferences file: XP, level and rank, referrals
 * and invite tokens, a daily login streak, achievements, daily tasks and lifetime counters. Most
 * XP grants go through addXp, which caps each grant, asks AntiCheat, then adds to the main XP
 * balance for premium members or to a banked balance for everyone else. flushBankedXpToLevel later
 * moves the banked balance into main XP. Level, rank and progress percent are all derived from
 * main XP alone. Every day-based feature compares date strings produced by dayKey.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/** XP، سطح، رَنک، رفرال، Achievement، Daily Streak — با ضد تقلب */
object UserProgressStore {

    /**
     * Every key below lives in this one preferences file, so changing this name would leave all
     * stored progress behind under the old file.
     */
    private const val PREF = "vpn_progress_xp_v1"
    private const val KEY_XP = "total_xp"
    /**
     * Holds XP granted while the user was not premium; it never counts toward level until flushed.
     */
    private const val KEY_BANKED_XP = "banked_xp_pending_premium"
    private const val KEY_REFS = "referral_count"
    private const val KEY_REF_CODE = "my_referral_code"
    private const val KEY_INVITE_TOKEN = "invite_token_nv"
    private const val KEY_INSTALL_UUID = "install_uuid_v1"
    private const val KEY_INVITED_BY = "invited_by_handle"
    private const val KEY_INVITE_CODE_USED = "invite_code_used"
    private const val KEY_STREAK = "daily_streak"
    private const val KEY_LAST_DAILY = "last_daily_date"
    /**
     * Achievement ids are stored as a JSON array string, and daily task ids the same way, but task
     * ids are only meaningful for the date kept under KEY_TASK_DATE.
     */
    private const val KEY_UNLOCKED = "unlocked_achievements_json"
    private const val KEY_TASK_DATE = "daily_tasks_date"
    private const val KEY_TASK_DONE = "daily_tasks_done_json"
    /**
     * Stored as a JSON object that maps each stat name to a long counter.
     */
    private const val KEY_STATS = "lifetime_stats_json"

    /** رَنک‌ها به ترتیب حداقل سطح */
    val RANKS: List<RankTier> = listOf(
        RankTier(1, "\u062a\u0627\u0632\u0647\u200c\u0648\u0627\u0631\u062f", "Rookie", "\ud83c\udf31", 0xFF7A8E9FL),
        RankTier(5, "\u062c\u0633\u062a\u062c\u0648\u06af\u0631", "Explorer", "\ud83e\udded", 0xFF00E5FFL),
        RankTier(10, "\u062c\u0646\u06af\u062c\u0648\u06cc \u0634\u0628\u06a9\u0647", "Net Warrior", "\u2694\ufe0f", 0xFF00FF88L),
        RankTier(20, "\u0646\u062e\u0628\u0647\u200c\u06cc \u0633\u0631\u0639\u062a", "Speed Elite", "\u26a1", 0xFFFFD700L),
        RankTier(35, "\u0627\u0641\u0633\u0627\u0646\u0647 \u0645\u062f\u06cc\u0627", "Media Legend", "\ud83d\udc51", 0xFFB026FFL),
        RankTier(50, "\u0627\u0645\u067e\u0631\u0627\u062a\u0648\u0631 VPN", "VPN Emperor", "\ud83d\udd25", 0xFFFF6B35L),
        RankTier(75, "\u0627\u0633\u0637\u0648\u0631\u0647 Nerd_X", "Nerd_X Mythic", "\ud83d\udc8e", 0xFFE8FFEFL),
        RankTier(100, "\u0622\u0642\u0627\u06cc \u06a9\u062f \u06f2.\u06f0", "MrCode Ascended", "\ud83c\udf0c", 0xFFFFD700L)
    )

    /**
     * Returns main XP only; banked XP is excluded, so levels and ranks ignore it.
     */
    fun getXp(ctx: Context): Long =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_XP, 0L)

    /** XP بانک‌شده تا فعال شدن Premium */
    fun getBankedXp(ctx: Context): Long =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_BANKED_XP, 0L)

    /**
     * Any exception from either check counts as not premium, which sends grants to the bank.
     */
    fun isPremiumMember(ctx: Context): Boolean =
        try { LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx) } catch (_: Exception) { false }

    fun getLevel(ctx: Context): Int = xpToLevel(getXp(ctx))

    fun xpToLevel(xp: Long): Int {
        // هزینهٔ هر سطح: ۱۰۰ × level^1.35 — حداکثر سطح ۲۰۰
        var need = 0L
        // Each pass adds the truncated cost of one level to a running total and returns the first
        // level whose total exceeds xp. Level 1 costs 100 and level 2 costs 254, so xp 0–99 gives
        // level 1 and 100–353 gives level 2.
        for (level in 1 until 200) {
            need += (level.toDouble().pow(1.35) * 100.0).toLong()
            if (xp < need) return level
        }
        return 200
    }

    /**
     * Returns the XP earned inside the current level and the full cost of that level, rebuilding
     * the lower bound with the same per-level formula as xpToLevel.
     */
    fun xpForNextLevel(ctx: Context): Pair<Long, Long> {
        val xp = getXp(ctx)
        val lvl = getLevel(ctx)
        var floor = 0L
        // floor sums the costs of all levels below lvl. For xp 150 the level is 2, floor is 100
        // and ceil is 354, giving the pair (50, 254).
        for (i in 1 until lvl) {
            floor += (i.toDouble().pow(1.35) * 100.0).toLong()
        }
        val ceil = floor + (lvl.toDouble().pow(1.35) * 100.0).toLong()
        return (xp - floor).coerceAtLeast(0) to (ceil - floor)
    }

    fun getRank(ctx: Context): RankTier {
        val lvl = getLevel(ctx)
        // RANKS is ascending by minLevel, so the last match is the highest tier reached; level 12
        // picks the tier with minLevel 10. The fallback only applies below level 1, which
        // xpToLevel never returns.
        return RANKS.lastOrNull { lvl >= it.minLevel } ?: RANKS.first()
    }

    fun canEarnXp(ctx: Context): Boolean = !LicenseStore.isDeviceBanned(ctx)

    /**
     * سطح (Level ID) فقط برای Premium — برای رایگان‌ها XP بانک می‌شود و با Premium به سطح اضافه می‌شود.
     */
    fun addXp(ctx: Context, amount: Int, reason: String = ""): Long {
        // The return value is always main XP, even when nothing is granted or the grant is banked.
        if (amount <= 0 || !canEarnXp(ctx)) return getXp(ctx)
        // A single grant is capped before AntiCheat sees it, so a request for 800 is checked and
        // stored as 500.
        val capped = amount.coerceAtMost(500)
        if (!AntiCheat.allowXpGrant(ctx, capped, reason)) return getXp(ctx)
        // The free path banks the XP and returns main XP unchanged; both paths then notify the
        // task and achievement engines the same way.
        if (!isPremiumMember(ctx)) {
            val banked = getBankedXp(ctx) + capped
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(KEY_BANKED_XP, banked).apply()
            DailyTaskEngine.noteGrantedXp(capped)
            AchievementEngine.evaluateMaybeAnnounce(ctx)
            return getXp(ctx)
        }
        val x = getXp(ctx) + capped
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(KEY_XP, x).apply()
        DailyTaskEngine.noteGrantedXp(capped)
        AchievementEngine.evaluateMaybeAnnounce(ctx)
        return x
    }

    /** XP بانک‌شده به Level ID اضافه می‌شود */
    fun flushBankedXpToLevel(ctx: Context): Long {
        // Returns the amount moved, or 0 when the bank is empty or negative. The bank is zeroed in
        // the same edit that raises main XP.
        val b = getBankedXp(ctx)
        if (b <= 0) return 0L
        val x = getXp(ctx) + b
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong(KEY_XP, x)
            .putLong(KEY_BANKED_XP, 0L)
            .apply()
        return b
    }

    fun xpBankHint(ctx: Context, isEn: Boolean): String {
        val b = getBankedXp(ctx)
        return if (isEn) {
            if (b > 0) "Your XP ($b) is stored. When you get Premium it adds to your Level ID — keep going!"
            else "XP is stored for free members. Premium adds it to your Level ID."
        } else {
            if (b > 0) "XPهای شما ($b) ذخیره می‌شود؛ وقتی Premium بگیرید به Level ID اضافه می‌شود — ادامه بده!"
            else "XPهای شما ذخیره می‌شود و زمانی که Premium بگیرید به Level ID شما اضافه خواهد شد."
        }
    }

    fun getReferralCount(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_REFS, 0)

    // ── Invite system (deep link + token) ──
    /** کد قابل اشتراک: PV-<۴ حرف شناسه کاربر>-<۶ کاراکتر آخر machineId> */
    fun myReferralCode(ctx: Context): String {
        // The code is built once and cached, so later changes to the user id or machine id do not
        // alter it. The name part holds up to four uppercased letters or digits and may be shorter
        // or empty.
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        var code = p.getString(KEY_REF_CODE, "") ?: ""
        if (code.isBlank()) {
            val mid = LicenseStore.machineId(ctx).takeLast(6)
            val name = UserProfileStore.getUserId(ctx).filter { it.isLetterOrDigit() }.take(4).uppercase()
            code = "PV-$name-$mid"
            p.edit().putString(KEY_REF_CODE, code).apply()
        }
        return code
    }

    /** توکن دعوت: NV + 8 hex وابسته به install_uuid */
    fun myInviteToken(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        var tok = p.getString(KEY_INVITE_TOKEN, "") ?: ""
        // A cached token of NV plus 8 hex characters is exactly 10 characters long, so it is
        // reused.
        if (tok.length >= 10) return tok
        // The install UUID is created once and kept, which makes the token stable for this
        // installation.
        var uuid = p.getString(KEY_INSTALL_UUID, "") ?: ""
        if (uuid.isBlank()) {
            uuid = UUID.randomUUID().toString()
            p.edit().putString(KEY_INSTALL_UUID, uuid).apply()
        }
        val handle = UserProfileStore.publicHandle(ctx).ifBlank { "guest" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("nv-invite|$uuid|$handle".toByteArray(Charsets.UTF_8))
        // The token keeps the first 4 bytes of the SHA-256 of the UUID and the raw public handle,
        // written as 8 uppercase hex characters.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(8).uppercase()
        tok = "NV$hex"
        p.edit().putString(KEY_INVITE_TOKEN, tok).apply()
        return tok
    }

    /**
     * Keeps only letters, digits and underscores, at most 20 characters, and falls back to "guest"
     * when nothing remains.
     */
    fun inviteHandle(ctx: Context): String =
        UserProfileStore.publicHandle(ctx).filter { it.isLetterOrDigit() || it == '_' }.take(20).ifBlank { "guest" }

    fun inviteLink(ctx: Context): String {
        val h = inviteHandle(ctx)
        val t = myInviteToken(ctx)
        return "nerdv://invite/$h/$t"
    }

    fun invitedBy(ctx: Context): String =
        (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_INVITED_BY, "") ?: "").trim()

    fun inviteCodeUsed(ctx: Context): String =
        (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_INVITE_CODE_USED, "") ?: "")
            .trim().uppercase()

    fun rememberInviteCode(ctx: Context, code: String): Boolean {
        // Only the first accepted code is ever stored; later calls return false.
        if (inviteCodeUsed(ctx).isNotBlank()) return false
        // Input is normalized before the length check. For example, " @nvab12cd34 " becomes
        // "NVAB12CD34", whose 10 characters pass the check.
        val c = code.trim().uppercase().removePrefix("@")
        if (c.length < 8) return false
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_INVITE_CODE_USED, c).apply()
        return true
    }

    @Throws(IOException::class)
    fun markInvitedBy(ctx: Context, handle: String): Boolean {
        // This is one-shot like rememberInviteCode, and it uses the same sanitizing as
        // inviteHandle but without the "guest" fallback, so an unusable handle returns false.
        if (invitedBy(ctx).isNotBlank()) return false
        val h = handle.filter { it.isLetterOrDigit() || it == '_' }.take(20)
        if (h.isBlank()) return false
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_INVITED_BY, h).apply()
        return true
    }

    fun inviteShareText(ctx: Context, isEn: Boolean): String {
        val h = inviteHandle(ctx)
        val link = inviteLink(ctx)
        val tok = myInviteToken(ctx)
        val code = myReferralCode(ctx)
        // The English text also carries the referral code, while the Persian text leaves it out.
        return if (isEn) {
            "Join me on NERD_V (@$h)\nMy invite link: $link\nToken: $tok\n(or code $code)"
        } else {
            "با لینک اختصاصی من بیا NERD_V (@$h)\n$link\nتوکن: $tok"
        }
    }

    fun addReferral(ctx: Context, count: Int = 1) {
        // When AntiCheat refuses, neither the count nor any XP changes.
        if (!AntiCheat.allowReferralBump(ctx)) return
        // Counts above 1 still add only one per call.
        val n = getReferralCount(ctx) + count.coerceAtMost(1)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_REFS, n).apply()
        // The reward tier depends on the new total, so the seventh referral earns 100 XP before
        // addXp applies its own checks.
        val xpReward = when {
            n >= 100 -> 500
            n >= 50 -> 300
            n >= 20 -> 200
            n >= 10 -> 150
            n >= 5 -> 100
            n >= 2 -> 75
            else -> 50
        }
        addXp(ctx, xpReward, "referral")
        AchievementEngine.evaluateMaybeAnnounce(ctx)
    }

    // ── Daily Streak ──
    fun getStreak(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_STREAK, 0)

    fun touchDailyLogin(ctx: Context) {
        val today = dayKey()
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_LAST_DAILY, "") ?: ""
        // Only the first call on a given day key does anything.
        if (last == today) return
        val yesterday = dayKey(System.currentTimeMillis() - 86_400_000L)
        // The streak continues only if the last login was exactly the previous day key; otherwise,
        // including the first login ever, it restarts at 1.
        val streak = if (last == yesterday) getStreak(ctx) + 1 else 1
        prefs.edit().putString(KEY_LAST_DAILY, today).putInt(KEY_STREAK, streak).apply()
        // This runs after the new streak is written, so a new high is recorded.
        rememberBestStreak(ctx)
        // Streak 3 gives 18 XP, and the streak part stops counting at 30, so the bonus never
        // exceeds 45.
        val bonus = 15 + streak.coerceAtMost(30)
        addXp(ctx, bonus, "daily_login")
        bumpStat(ctx, "logins", 1)
        AchievementEngine.evaluateMaybeAnnounce(ctx)
    }

    /** آیا امروز ورود روزانه انجام نشده */
    fun canClaimDailyLogin(ctx: Context): Boolean {
        val today = dayKey()
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_LAST_DAILY, "") ?: ""
        // This is also true when no login was ever recorded, because the stored value is then
        // empty.
        return last != today
    }

    fun bestStreak(ctx: Context): Int {
        val cur = getStreak(ctx)
        val best = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("best_streak", 0)
        // Includes the current streak in case it has not yet been written as the best.
        return maxOf(cur, best)
    }

    fun rememberBestStreak(ctx: Context) {
        val cur = getStreak(ctx)
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val best = prefs.getInt("best_streak", 0)
        if (cur > best) prefs.edit().putInt("best_streak", cur).apply()
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so days roll over at local midnight.
     * Locale.US keeps the digits ASCII so stored keys compare consistently.
     */
    fun dayKey(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))

    // ── Achievements ──
    fun unlockedIds(ctx: Context): MutableSet<String> {
        // Returns a fresh mutable set each call; unreadable JSON yields an empty set without
        // error.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_UNLOCKED, "[]") ?: "[]"
        val set = mutableSetOf<String>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) set.add(a.getString(i))
        } catch (_: Exception) {}
        return set
    }

    fun unlockAchievement(ctx: Context, id: String, xpReward: Int): Boolean {
        if (!canEarnXp(ctx)) return false
        val ids = unlockedIds(ctx)
        // Returns false for an id already stored, so its reward is given at most once.
        if (ids.contains(id)) return false
        ids.add(id)
        val a = JSONArray()
        ids.forEach { a.put(it) }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_UNLOCKED, a.toString()).apply()
        // The id stays unlocked even if AntiCheat then refuses the XP. This path writes XP
        // directly instead of through addXp, so it neither notifies DailyTaskEngine nor re-runs
        // achievement evaluation.
        if (xpReward > 0) {
            val granted = xpReward.coerceAtMost(500)
            if (AntiCheat.allowXpGrant(ctx, granted, "achievement:$id")) {
                if (isPremiumMember(ctx)) {
                    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_XP, getXp(ctx) + granted).apply()
                } else {
                    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_BANKED_XP, getBankedXp(ctx) + granted).apply()
                }
            }
        }
        return true
    }

    fun isAchievementUnlocked(ctx: Context, id: String): Boolean =
        unlockedIds(ctx).contains(id)

    // ── Daily Tasks ──
    fun doneDailyTasks(ctx: Context): MutableSet<String> {
        val today = dayKey()
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Reading on a new day resets the stored list and date, so the previous day's tasks are
        // cleared as a side effect.
        if ((prefs.getString(KEY_TASK_DATE, "") ?: "") != today) {
            prefs.edit().putString(KEY_TASK_DATE, today).putString(KEY_TASK_DONE, "[]").apply()
            return mutableSetOf()
        }
        val raw = prefs.getString(KEY_TASK_DONE, "[]") ?: "[]"
        val set = mutableSetOf<String>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) set.add(a.getString(i))
        } catch (_: Exception) {}
        return set
    }

    fun markDailyTaskDone(ctx: Context, taskId: String, xp: Int): Boolean {
        val done = doneDailyTasks(ctx)
        if (done.contains(taskId)) return false
        done.add(taskId)
        val a = JSONArray()
        done.forEach { a.put(it) }
        // The date is rewritten along with the list so the two keys stay paired.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TASK_DATE, dayKey())
            .putString(KEY_TASK_DONE, a.toString())
            .apply()
        // XP goes through addXp, so the cap, AntiCheat and banking all apply. The stat bump still
        // counts if the XP is refused.
        addXp(ctx, xp, "daily_task:$taskId")
        bumpStat(ctx, "daily_tasks", 1)
        return true
    }

    // ── Lifetime stats ──
    fun bumpStat(ctx: Context, key: String, by: Long = 1) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key starts at 0. Unreadable JSON is replaced by an empty object, so writing it
        // back drops any other counters.
        val json = try { JSONObject(prefs.getString(KEY_STATS, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        json.put(key, json.optLong(key, 0) + by)
        prefs.edit().putString(KEY_STATS, json.toString()).apply()
    }

    fun getStat(ctx: Context, key: String): Long {
        val json = try {
            JSONObject(
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_STATS, "{}") ?: "{}"
            )
        } catch (_: Exception) { return 0L }
        return json.optLong(key, 0)
    }

    fun progressPercent(ctx: Context): Int {
        val (into, total) = xpForNextLevel(ctx)
        if (total <= 0) return 100
        // Integer math truncates, so (50, 254) gives 19. The clamp keeps the value at 100 at level
        // 200, where XP can run past that level's cost.
        return (100 * into / total).toInt().coerceIn(0, 100)
    }
}
