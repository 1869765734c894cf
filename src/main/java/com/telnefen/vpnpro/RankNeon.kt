/*
 * Maps each badge kind to a short label and an ARGB color for rank tags. tag spells out the listed
 * kinds, returns an empty string for NONE and falls back to the enum name for any other kind.
 * color gives a value for each kind it lists, and PREMIUM and AGENT share one.
 */
package com.telnefen.vpnpro

/** Short rank tag text and neon color per badge kind. */
object RankNeon {
    /**
     * Example: PREMIUM is shortened to PREM, while a kind such as ADMIN reaches the else branch
     * and comes back as ADMIN.
     */
    fun tag(kind: IdHonorBadgeView.Kind): String = when (kind) {
        IdHonorBadgeView.Kind.OWNER -> "OWNER"
        IdHonorBadgeView.Kind.HVIP -> "HVIP"
        IdHonorBadgeView.Kind.MVIP -> "MVIP"
        IdHonorBadgeView.Kind.XVIP -> "XVIP"
        IdHonorBadgeView.Kind.UVIP -> "UVIP"
        IdHonorBadgeView.Kind.SVIP5 -> "SVIP5"
        IdHonorBadgeView.Kind.SVIP4 -> "SVIP4"
        IdHonorBadgeView.Kind.SVIP3 -> "SVIP3"
        IdHonorBadgeView.Kind.SVIP2 -> "SVIP2"
        IdHonorBadgeView.Kind.SVIP1 -> "SVIP1"
        IdHonorBadgeView.Kind.VIP -> "VIP"
        IdHonorBadgeView.Kind.PREMIUM -> "PREM"
        IdHonorBadgeView.Kind.NONE -> ""
        else -> kind.name
    }

    fun color(kind: IdHonorBadgeView.Kind): Int = when (kind) {
        // OWNER and XVIP share a value, as do HVIP and RESPECTIVE, so the color alone cannot tell
        // these kinds apart.
        IdHonorBadgeView.Kind.OWNER -> 0xFFFFD700.toInt()
        IdHonorBadgeView.Kind.HVIP -> 0xFF00E5FF.toInt()
        IdHonorBadgeView.Kind.MVIP -> 0xFFFF2BD6.toInt()
        IdHonorBadgeView.Kind.XVIP -> 0xFFFFD700.toInt()
        IdHonorBadgeView.Kind.UVIP -> 0xFFE8EEF5.toInt()
        IdHonorBadgeView.Kind.SVIP5 -> 0xFFFF1744.toInt()
        IdHonorBadgeView.Kind.SVIP4 -> 0xFFFF6A00.toInt()
        IdHonorBadgeView.Kind.SVIP3 -> 0xFFB026FF.toInt()
        IdHonorBadgeView.Kind.SVIP2 -> 0xFF2979FF.toInt()
        IdHonorBadgeView.Kind.SVIP1 -> 0xFF39FF14.toInt()
        IdHonorBadgeView.Kind.VIP -> 0xFFFFEA00.toInt()
        IdHonorBadgeView.Kind.PREMIUM, IdHonorBadgeView.Kind.AGENT -> 0xFF69F0AE.toInt()
        IdHonorBadgeView.Kind.NONE -> 0xFFFFFFFF.toInt()
        IdHonorBadgeView.Kind.ADMIN -> 0xFFFF5252.toInt()
        IdHonorBadgeView.Kind.ELDER -> 0xFFFFB74D.toInt()
        IdHonorBadgeView.Kind.OFFICER -> 0xFF82B1FF.toInt()
        IdHonorBadgeView.Kind.RESPECTIVE -> 0xFF00E5FF.toInt()
        IdHonorBadgeView.Kind.SUPPORTER -> 0xFF00FF88.toInt()
        IdHonorBadgeView.Kind.LIVE -> 0xFFFF3D5A.toInt()
    }
}
