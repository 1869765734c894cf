/*
 * Gatekeeps progress rewards using one private SharedPreferences file, which holds a per-day XP
 * counter, a one-shot referral-bump flag, the set of referral codes already claimed and the day a
 * gift was left pending. The day key is a US-locale yyyy-MM-dd string of the current date, so
 * daily state resets whenever that string changes. Accepted referral claims and VIP-backed
 * completions then call into the progress, task and license stores.
 */
package com.telnefen.vpnpro

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AntiCheat {
    private const val PREF = "vpn_anti_cheat_v1"
    private const val KEY_XP_DAY = "xp_day"
    private const val KEY_XP_TODAY = "xp_granted_today"
    private const val KEY_ALLOW_REF_BUMP = "allow_ref_bump_once"
    private const val KEY_REF_CLAIMED = "claimed_ref_codes"
    private const val KEY_GIFT_PENDING = "gift_pending_day"
    /**
     * This is the daily XP budget for non-VIP users. For example, with 2,400 already used, a grant
     * of 200 is refused (2,600 > 2,500), while a grant of 100 brings the total to exactly 2,500.
     */
    private const val DAILY_XP_CAP = 2_500

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun day(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun allowXpGrant(ctx: Context, amount: Int, reason: String): Boolean {
        val sp = prefs(ctx)
        val today = day()
        // On the first call of a new day the stored day differs, so the counter is zeroed before
        // it is read below.
        if (sp.getString(KEY_XP_DAY, "") != today) {
            sp.edit().putString(KEY_XP_DAY, today).putInt(KEY_XP_TODAY, 0).apply()
        }
        val used = sp.getInt(KEY_XP_TODAY, 0)
        // The cap is checked before the reason filter, and a refused grant leaves the counter
        // unchanged. VIP users skip the cap, but their grants still add to the count.
        if (used + amount > DAILY_XP_CAP && !LicenseStore.isVip(ctx)) return false
        if (reason.startsWith("cheat") || reason == "refer_add_cmd") return false
        sp.edit().putInt(KEY_XP_TODAY, used + amount).apply()
        return true
    }

    /**
     * Returns true at most once per time the flag is set, because it clears the flag as it reads
     * it. Nothing in this object sets the flag.
     */
    fun allowReferralBump(ctx: Context): Boolean {
        val sp = prefs(ctx)
        if (sp.getBoolean(KEY_ALLOW_REF_BUMP, false)) {
            sp.edit().putBoolean(KEY_ALLOW_REF_BUMP, false).apply()
            return true
        }
        return false
    }

    fun claimReferralCode(ctx: Context, code: String, fromHandle: String = ""): Boolean {
        val clean = code.trim().uppercase(Locale.ROOT).removePrefix("@")
        // A code shorter than 8 characters is refused; the length is measured after trimming,
        // uppercasing and stripping one leading '@'.
        if (clean.length < 8) return false
        val mine = UserProgressStore.myReferralCode(ctx).uppercase(Locale.ROOT)
        val mineTok = UserProgressStore.myInviteToken(ctx).uppercase(Locale.ROOT)
        if (clean == mine || clean == mineTok) return false
        val sp = prefs(ctx)
        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified in place.
        val claimed = sp.getStringSet(KEY_REF_CLAIMED, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Each code can be claimed only once on this install; a repeat returns false without
        // granting XP.
        if (claimed.contains(clean)) return false
        claimed.add(clean)
        sp.edit().putStringSet(KEY_REF_CLAIMED, claimed).apply()
        // The handle keeps only letters, digits and '_' and is cut to 20 chars, so "@nerd.x"
        // becomes "telnefen".
        val who = fromHandle.filter { it.isLetterOrDigit() || it == '_' }.take(20)
        UserProgressStore.markInvitedBy(ctx, who)
        UserProgressStore.rememberInviteCode(ctx, clean)
        UserProgressStore.addXp(ctx, 25, "invite_join")
        return true
    }

    /**
     * Only VIP or approved users complete the gift task. For anyone else, today's date is stored,
     * so hasPendingGift stays true until the date changes.
     */
    fun completeGiftSubHonest(ctx: Context): Boolean {
        if (LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx)) {
            UserProgressStore.bumpStat(ctx, "gift_sub", 1)
            DailyTaskEngine.completeByAction(ctx, "gift_sub")
            return true
        }
        prefs(ctx).edit().putString(KEY_GIFT_PENDING, day()).apply()
        return false
    }

    fun hasPendingGift(ctx: Context): Boolean =
        prefs(ctx).getString(KEY_GIFT_PENDING, "") == day()

    fun completeVipBuyHonest(ctx: Context): Boolean {
        return if (LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx)) {
            DailyTaskEngine.completeByAction(ctx, "vip_buy")
            true
        } else false
    }
}
