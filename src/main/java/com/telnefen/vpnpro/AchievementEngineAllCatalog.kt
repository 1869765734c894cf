/*
 * Exposes AchievementEngine.buildCatalog as a no-argument function returning achievement
 * definitions.
 */
package com.telnefen.vpnpro

/** کاتالوگ کامل دستاوردها */
internal object AchievementEngineAllCatalog : kotlin.jvm.functions.Function0<List<AchievementDef>> {
    override fun invoke(): List<AchievementDef> = AchievementEngine.buildCatalog()
}
