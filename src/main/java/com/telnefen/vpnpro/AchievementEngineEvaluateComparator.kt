/*
 * Orders achievements by weight, highest first: ids starting with batch_extra_ weigh 0 and all
 * others weigh rarityWeight plus one, so a compareTo of wb against wa sorts descending.
 */
package com.telnefen.vpnpro

import java.util.Comparator

internal class AchievementEngineEvaluateComparator : Comparator<AchievementDef> {
    override fun compare(a: AchievementDef, b: AchievementDef): Int {
        val aX = a.id.startsWith("batch_extra_")
        val bX = b.id.startsWith("batch_extra_")
        val wa = if (aX) 0 else AchievementEngine.rarityWeight(a.rarity) + 1
        val wb = if (bX) 0 else AchievementEngine.rarityWeight(b.rarity) + 1
        return wb.compareTo(wa)
    }
}
