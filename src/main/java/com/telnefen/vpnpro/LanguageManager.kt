/*
 * Stores the app language as the enum's name in a private preferences file and reads it back.
 */
package com.telnefen.vpnpro

import android.content.Context

/** The app's language, kept in preferences; Persian unless the user picks English. */
object LanguageManager {
    private const val PREF = "vpn_pro_lang"
    private const val KEY = "lang"

    /**
     * Only a stored value equal to EN gives English; a missing or unknown value falls back to FA.
     */
    fun get(ctx: Context): AppLang =
        if (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, AppLang.FA.name) == AppLang.EN.name) AppLang.EN else AppLang.FA

    fun isEnglish(ctx: Context): Boolean = get(ctx) == AppLang.EN

    fun set(ctx: Context, lang: AppLang) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, lang.name).apply()
    }
}
