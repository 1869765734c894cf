/*
 * Keeps one lowercase tier flag in private preferences and derives from it the user's AppTier,
 * SVIP level, honor badge kind, feature permissions, per-recording coin cost and display label.
 * Two paths write the flag. setExtraTier writes it only after the owner panel check and the master
 * pass match. applySignedHonor writes it from a rank string with no checks. When the flag is blank
 * or not matched, resolve falls back to the license, profile approval and member role stores, and
 * honorKind falls back to the member role. personIn reads a chat book JSON to build a ChatPerson
 * for one name.
 */
package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONObject

/**
 * سقف دسترسی + عزت هر جا + برد تگ تو چَت.
 */
object MemberTierGate {
    private const val PREF = "nerd_v_tier_flags_v1"
    private const val KEY_EXTRA = "extra_tier"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Always trimmed and lowercased, and empty when unset, so every matcher below compares against
     * lowercase literals.
     */
    fun extraRaw(ctx: Context): String =
        prefs(ctx).getString(KEY_EXTRA, "").orEmpty().trim().lowercase()

    fun setExtraTier(ctx: Context, tier: String, masterPass: String): Pair<Boolean, String> {
        // Both gates run before the tier text is looked at, so a bad pass is reported even for an
        // invalid tier.
        if (!OwnerDeviceLock.canOpenPanel(ctx)) {
            return false to "اول از پنل Owner با دو سؤال امنیتی وارد شو"
        }
        if (masterPass != LicenseStore.MASTER_PASS) {
            return false to "کد غلط است"
        }
        val t = tier.trim().lowercase()
        // Blank and "clear" both mean erase the flag; "premium" is rejected here, though
        // applySignedHonor can store it.
        val ok = t == "" || t == "vip" || t == "svip" || t == "svip1" ||
            t == "svip2" || t == "svip3" || t == "svip4" || t == "svip5" || t == "uvip" || t == "xvip" ||
            t == "mvip" || t == "hvip" || t == "owner" || t == "clear"
        if (!ok) return false to "vip|svip1-5|uvip|xvip|mvip|hvip|owner|clear"
        // For example " SVIP " becomes "svip" and is saved as "svip1", with the reply "Tier →
        // svip1"; "clear" saves an empty string and replies "Tier → clear".
        val store = when (t) {
            "clear", "" -> ""
            "svip" -> "svip1"
            else -> t
        }
        if (store == "owner" && !OwnerDeviceLock.canOpenPanel(ctx)) {
            return false to "Owner از این راه ساخته نمی‌شود"
        }
        prefs(ctx).edit().putString(KEY_EXTRA, store).apply()
        return true to "Tier → ${store.ifBlank { "clear" }}"
    }

    /**
     * Writes with no panel or pass check; unknown ranks, including "owner", leave the stored flag
     * unchanged.
     */
    fun applySignedHonor(ctx: Context, rank: String) {
        when (val r = rank.trim().lowercase()) {
            "", "clear" -> prefs(ctx).edit().putString(KEY_EXTRA, "").apply()
            "svip" -> prefs(ctx).edit().putString(KEY_EXTRA, "svip1").apply()
            "vip", "uvip", "xvip", "mvip", "hvip", "premium", "svip1", "svip2", "svip3", "svip4", "svip5" ->
                prefs(ctx).edit().putString(KEY_EXTRA, r).apply()
            else -> Unit
        }
    }

    fun resolve(ctx: Context): AppTier {
        // The flags xvip, mvip and hvip have no case here, so they fall through to the checks
        // below, even though honorKind gives them their own badges.
        return when (extraRaw(ctx)) {
            "svip", "svip1", "svip2", "svip3", "svip4", "svip5" -> AppTier.SVIP
            "uvip" -> AppTier.UVIP
            "vip" -> AppTier.VIP
            "premium" -> AppTier.PREMIUM
            "owner" -> AppTier.OWNER
            else -> when {
                // Any one of the license, profile approval or member role PREMIUM checks is enough
                // for PREMIUM; with none of them the user is FREE.
                LicenseStore.isVip(ctx) ||
                    UserProfileStore.isVipApproved(ctx) ||
                    MemberRoleStore.resolve(ctx) == MemberRole.PREMIUM -> AppTier.PREMIUM
                else -> AppTier.FREE
            }
        }
    }

    /** سطح SVIP (1..5)؛ اگر SVIP نباشد 0 */
    fun svipLevel(ctx: Context): Int = when (extraRaw(ctx)) {
        "svip", "svip1" -> 1
        "svip2" -> 2
        "svip3" -> 3
        "svip4" -> 4
        "svip5" -> 5
        else -> 0
    }

    /** در چَت، اگر عزتی نباشد LIVE */
    fun chatHonorKind(ctx: Context): IdHonorBadgeView.Kind {
        // Only NONE is swapped for LIVE, so a FREE member role with no flag shows LIVE in chat.
        val k = honorKind(ctx)
        return if (k == IdHonorBadgeView.Kind.NONE) IdHonorBadgeView.Kind.LIVE else k
    }

    /** آیکون عزت: پرچم tier، وگرنه نقش عضو */
    fun honorKind(ctx: Context): IdHonorBadgeView.Kind {
        return when (extraRaw(ctx)) {
            "owner" -> IdHonorBadgeView.Kind.OWNER
            "xvip" -> IdHonorBadgeView.Kind.XVIP
            "uvip" -> IdHonorBadgeView.Kind.UVIP
            "svip", "svip1" -> IdHonorBadgeView.Kind.SVIP1
            "svip2" -> IdHonorBadgeView.Kind.SVIP2
            "svip3" -> IdHonorBadgeView.Kind.SVIP3
            "svip4" -> IdHonorBadgeView.Kind.SVIP4
            "svip5" -> IdHonorBadgeView.Kind.SVIP5
            "mvip" -> IdHonorBadgeView.Kind.MVIP
            "hvip" -> IdHonorBadgeView.Kind.HVIP
            "vip" -> IdHonorBadgeView.Kind.VIP
            "premium" -> IdHonorBadgeView.Kind.PREMIUM
            else -> when (MemberRoleStore.resolve(ctx)) {
                MemberRole.ADMIN -> IdHonorBadgeView.Kind.ADMIN
                MemberRole.OFFICER -> IdHonorBadgeView.Kind.OFFICER
                MemberRole.ELDER -> IdHonorBadgeView.Kind.ELDER
                MemberRole.AGENT -> IdHonorBadgeView.Kind.AGENT
                MemberRole.RESPECTIVE -> IdHonorBadgeView.Kind.RESPECTIVE
                MemberRole.SUPPORTER -> IdHonorBadgeView.Kind.SUPPORTER
                MemberRole.PREMIUM -> IdHonorBadgeView.Kind.PREMIUM
                MemberRole.FREE -> IdHonorBadgeView.Kind.NONE
            }
        }
    }

    /**
     * Compares enum ordinals, so the result depends on AppTier being declared from the lowest tier
     * to the highest.
     */
    fun atLeast(ctx: Context, need: AppTier): Boolean =
        resolve(ctx).ordinal >= need.ordinal

    /**
     * True for the flags owner, uvip and svip2 through svip5; svip1 and plain svip do not qualify.
     */
    fun canUseBox(ctx: Context): Boolean =
        resolve(ctx) == AppTier.OWNER || resolve(ctx) == AppTier.UVIP || svipLevel(ctx) >= 2

    fun canRecordNoLogo(ctx: Context): Boolean = atLeast(ctx, AppTier.SVIP)

    fun canRecordVideo(ctx: Context): Boolean = atLeast(ctx, AppTier.VIP)

    /** هزینهٔ سکّهٔ هر ضبط */
    fun recordCoinCost(ctx: Context): Int = when (resolve(ctx)) {
        // For example, the flag "svip3" resolves to SVIP and costs 1 coin. No flag but an approved
        // profile resolves to PREMIUM and costs 3.
        AppTier.OWNER, AppTier.UVIP -> 0
        AppTier.SVIP -> 1
        AppTier.VIP -> 2
        AppTier.PREMIUM -> 3
        AppTier.FREE -> 5
    }

    fun label(ctx: Context, isEn: Boolean): String = when (resolve(ctx)) {
        AppTier.OWNER -> if (isEn) "Owner" else "مالک"
        AppTier.UVIP -> "UVIP"
        AppTier.SVIP -> {
            // SVIP is only resolved from svip flags, so the level is already 1 to 5 here.
            val n = svipLevel(ctx).coerceIn(1, 5)
            "SVIP $n"
        }
        AppTier.VIP -> "VIP"
        AppTier.PREMIUM -> if (isEn) "Premium Member" else "عضو پرمیوم"
        AppTier.FREE -> if (isEn) "Free" else "رایگان"
    }

    /** کلید عزت کاربر (مثلاً supporter, svip) به نوع نشان؛ ناشناخته → NONE */
    fun kindForRank(raw: String): IdHonorBadgeView.Kind = when (raw.trim().lowercase()) {
        "supporter" -> IdHonorBadgeView.Kind.SUPPORTER
        "respective" -> IdHonorBadgeView.Kind.RESPECTIVE
        "premium" -> IdHonorBadgeView.Kind.PREMIUM
        "svip", "svip1" -> IdHonorBadgeView.Kind.SVIP1
        "svip2" -> IdHonorBadgeView.Kind.SVIP2
        "svip3" -> IdHonorBadgeView.Kind.SVIP3
        "svip4" -> IdHonorBadgeView.Kind.SVIP4
        "svip5" -> IdHonorBadgeView.Kind.SVIP5
        "uvip" -> IdHonorBadgeView.Kind.UVIP
        "xvip" -> IdHonorBadgeView.Kind.XVIP
        "mvip" -> IdHonorBadgeView.Kind.MVIP
        "hvip" -> IdHonorBadgeView.Kind.HVIP
        "vip" -> IdHonorBadgeView.Kind.VIP
        "owner" -> IdHonorBadgeView.Kind.OWNER
        else -> IdHonorBadgeView.Kind.NONE
    }

    /**
     * ردیف یک نفر در دفتر چت؛ rank پیش‌فرض free.
     */
    data class ChatPerson(
        val rank: String,
        val kind: IdHonorBadgeView.Kind,
        val level: Int,
        val verified: Boolean
    )

    /**
     * A missing "people" object, a blank name or no matching key all give the defaults: rank free,
     * kind NONE, level 1, not verified.
     */
    fun personIn(book: JSONObject, name: String): ChatPerson {
        val p = book
            .optJSONObject("people")
            ?.let { ppl ->
                if (name.isBlank()) {
                    null
                } else {
                    var found: JSONObject? = null
                    val keys = ppl.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // The key match ignores case, and the first match in iteration order wins
                        // when keys differ only by case.
                        if (key.equals(name, true)) {
                            found = ppl.optJSONObject(key)
                            break
                        }
                    }
                    found
                }
            }
        /**
         * An absent or blank rank becomes "free", which kindForRank maps to NONE.
         */
        val raw = (p?.optString("rank") ?: "").trim().lowercase().ifBlank { "free" }
        /**
         * The level is clamped to 1..100, so 250 becomes 100 and 0 becomes 1; a missing key gives
         * 1.
         */
        val lvl = (if (p != null && p.has("level")) p.optInt("level", 1) else 1).coerceIn(1, 100)
        val ver = p?.optBoolean("verified", false) == true
        return ChatPerson(raw, kindForRank(raw), lvl, ver)
    }
}
