/*
 * Picks the ARGB color used to paint the user's nick. The tier from MemberTierGate is checked
 * first, and only tiers outside the five listed fall through to the role from MemberRoleStore.
 */
package com.telnefen.vpnpro

import android.content.Context

// Accent por tier y rol — para pintar el @nick.
// Devuelve un ARGB Int. El tier gana sobre el rol.
object IdAccent {
    fun color(ctx: Context): Int {
        return when (MemberTierGate.resolve(ctx)) {
            AppTier.OWNER   -> 0xFFFF1744.toInt()
            AppTier.UVIP    -> 0xFFFFEA00.toInt()
            // SVIP levels 2 to 5 each get their own color, and any other level, including 1, uses
            // the else branch.
            AppTier.SVIP    -> when (MemberTierGate.svipLevel(ctx)) {
                2 -> 0xFF82B1FF.toInt()
                3 -> 0xFFE040FB.toInt(); 4 -> 0xFFFF8A80.toInt()
                5 -> 0xFFFFD700.toInt(); else -> 0xFF69F0AE.toInt()
            }
            AppTier.VIP     -> 0xFFFFD54A.toInt()
            AppTier.PREMIUM -> 0xFFB26BFF.toInt()
            else -> when (MemberRoleStore.resolve(ctx)) {
                MemberRole.ADMIN      -> 0xFFFF5252.toInt()
                MemberRole.AGENT      -> 0xFF69F0AE.toInt()
                MemberRole.ELDER      -> 0xFFFFB74D.toInt()
                MemberRole.OFFICER    -> 0xFF82B1FF.toInt()
                MemberRole.RESPECTIVE -> 0xFF00E5FF.toInt()
                MemberRole.SUPPORTER  -> 0xFF00FF88.toInt()
                MemberRole.PREMIUM    -> 0xFFB26BFF.toInt()
                MemberRole.FREE       -> 0xFFCFD8DC.toInt()   // free = plata / gris claro
            }
        }
    }
}
