/*
 * Persists an explicitly granted staff role in private preferences and turns it, or the VIP state,
 * into a MemberRole with display labels, badge text, colour and background. Every write goes
 * through normalize and the whitelist in setGrantedRole, so resolve can match the stored string
 * directly. An empty or unrecognised stored value falls back to PREMIUM when LicenseStore or
 * UserProfileStore reports VIP, and to FREE otherwise. promoteWithMaster is the gated entry point:
 * it checks the owner panel and a code before it writes anything.
 */
package com.telnefen.vpnpro

import android.content.Context

/**
 * Stores the *explicitly granted* role (never "VIP" by itself).
 * Free/community default means: not vip, no staff role, not elder.
 */
object MemberRoleStore {

    private const val PREF = "vpn_pro_member_role"
    private const val KEY_ROLE = "granted_role"

    val STAFF = listOf(
        "supporter", "respective", "respected", "officer", "elder", "agent", "admin", "clear", "free"
    )

    /**
     * Returns the stored string as it is, or empty when no role was ever granted.
     */
    fun grantedRoleRaw(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_ROLE, "") ?: ""

    fun setGrantedRole(ctx: Context, role: String) {
        val clean = normalize(role)
        // An unknown name passes through normalize unchanged and then fails require with
        // IllegalArgumentException. "free" and "clear" become the empty string, which is allowed
        // and means no role.
        require(clean in listOf("", "supporter", "officer", "elder", "agent", "admin", "respective"))
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ROLE, clean)
            .apply()
    }

    /**
     * Trims and lowercases the input, then folds aliases: "Resp" and "respected" both give
     * "respective". Anything unrecognised comes back trimmed and lowercased for the caller to
     * reject.
     */
    fun normalize(role: String): String = when (role.trim().lowercase()) {
        "", "free" -> ""
        "supporter" -> "supporter"
        "respective", "respected", "resp", "respect" -> "respective"
        "officer" -> "officer"
        "elder" -> "elder"
        "agent" -> "agent"
        "admin" -> "admin"
        "clear" -> ""
        else -> role.trim().lowercase()
    }

    fun resolve(ctx: Context): MemberRole {
        // A granted role outranks VIP: an admin who is also VIP resolves to ADMIN, never PREMIUM.
        return when (grantedRoleRaw(ctx).trim().lowercase()) {
            "supporter" -> MemberRole.SUPPORTER
            "respective" -> MemberRole.RESPECTIVE
            "officer" -> MemberRole.OFFICER
            "elder" -> MemberRole.ELDER
            "agent" -> MemberRole.AGENT
            "admin" -> MemberRole.ADMIN
            else -> {
                // Checked only when no staff role is stored, so VIP status is read afresh on every
                // call.
                val isPremium = LicenseStore.isVip(ctx) || UserProfileStore.isVipApproved(ctx)
                if (isPremium) MemberRole.PREMIUM else MemberRole.FREE
            }
        }
    }

    fun labelFa(role: MemberRole): String = when (role) {
        MemberRole.FREE -> "عضو رایگان"
        MemberRole.SUPPORTER -> "حامی اپ · نشانه\u0654 عتیقه"
        MemberRole.RESPECTIVE -> "عضو محترم · Respected"
        MemberRole.OFFICER -> "افسر · Officer"
        MemberRole.ELDER -> "ریش\u200cسفید · Elder"
        MemberRole.AGENT -> "ایجنت · Agent"
        MemberRole.ADMIN -> "ادمین · Admin"
        MemberRole.PREMIUM -> "پرمیوم · Premium"
    }

    fun labelEn(role: MemberRole): String = when (role) {
        MemberRole.FREE -> "Free Member"
        MemberRole.SUPPORTER -> "App Supporter · Antique"
        MemberRole.RESPECTIVE -> "Respected Member"
        MemberRole.OFFICER -> "Officer"
        MemberRole.ELDER -> "Elder"
        MemberRole.AGENT -> "Agent"
        MemberRole.ADMIN -> "Admin"
        MemberRole.PREMIUM -> "Premium Member"
    }

    fun badgeHeader(role: MemberRole): String = when (role) {
        MemberRole.FREE -> "Free"
        MemberRole.SUPPORTER -> "عتیقه"
        MemberRole.RESPECTIVE -> "Resp"
        MemberRole.OFFICER -> "Off"
        MemberRole.ELDER -> "Elder"
        MemberRole.AGENT -> "Agent"
        MemberRole.ADMIN -> "Admin"
        MemberRole.PREMIUM -> "PREM"
    }

    /** Badge text; returns the compact header regardless of language. */
    fun badgeText(role: MemberRole, @Suppress("UNUSED_PARAMETER") isEn: Boolean): String =
        badgeHeader(role)

    fun badgeColor(role: MemberRole): Int = when (role) {
        MemberRole.FREE -> 0xFF7A8E9F.toInt()
        MemberRole.SUPPORTER -> 0xFFC4A574.toInt()
        MemberRole.RESPECTIVE -> 0xFF00E5FF.toInt()
        MemberRole.OFFICER -> 0xFF82B1FF.toInt()
        MemberRole.ELDER -> 0xFFFFB74D.toInt()
        MemberRole.AGENT -> 0xFF69F0AE.toInt()
        MemberRole.ADMIN -> 0xFFFF5252.toInt()
        MemberRole.PREMIUM -> 0xFFB26BFF.toInt()
    }

    /**
     * Only ADMIN and PREMIUM get the premium background; every other role, staff included, uses
     * the free one.
     */
    fun badgeBackgroundRes(role: MemberRole): Int = when (role) {
        MemberRole.ADMIN -> R.drawable.bg_badge_premium
        MemberRole.PREMIUM -> R.drawable.bg_badge_premium
        else -> R.drawable.bg_badge_free
    }

    /** Owner panel only — needs the unlocked panel and the master code. */
    fun promoteWithMaster(ctx: Context, masterPass: String, role: String): Pair<Boolean, String> {
        // The checks run in a fixed order: panel unlock, then code, then role name. Nothing is
        // written unless all three pass, and each failure returns false with a message for
        // display.
        if (!OwnerDeviceLock.canOpenPanel(ctx)) {
            return false to "اول از پنل Owner با دو سؤال امنیتی وارد شو"
        }
        if (masterPass != "MASTER_PASS_PLACEHOLDER") return false to "کد غلط است"
        val r = normalize(role)
        // Validating here, before setGrantedRole, keeps its require from throwing on bad input.
        if (r !in listOf("supporter", "officer", "elder", "agent", "admin", "respective", "")) {
            return false to "نقش: supporter | respected | officer | elder | agent | admin | clear"
        }
        // An empty result, from "clear", "free" or blank input, resets the stored role, so resolve
        // falls back to PREMIUM or FREE.
        if (r.isEmpty()) {
            setGrantedRole(ctx, "")
            return true to "نقش به Free برگشت"
        }
        setGrantedRole(ctx, r)
        return true to "نقش تنظیم شد: $r"
    }
}
