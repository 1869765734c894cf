package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

/**
 * Topic picker for the notices that have no switch on the settings screen; shown once unless
 * forced.
 */
object NotifOnboarding {

    private const val PREF = "notif_onboarding_v1"
    private const val KEY_DONE = "shown"

    private class Topic(
        val fa: String,
        val en: String,
        val get: (Context) -> Boolean,
        val set: (Context, Boolean) -> Unit,
    )

    private val TOPICS = listOf(
        Topic("📊 چارت روز", "Daily charts", NotificationPrefs::isChartDigest, NotificationPrefs::setChartDigest),
        Topic("📺 شیدا / کانال‌ها", "Sheyda / channels", NotificationPrefs::isSheyda, NotificationPrefs::setSheyda),
        Topic("🎙️ قسمت تازه پادکست", "New podcast episodes", NotificationPrefs::isPodcastNew, NotificationPrefs::setPodcastNew),
        Topic("🔥 ترند تیک‌تاک / اینستاگرام", "TikTok / Instagram trends", NotificationPrefs::isSocialTrend, NotificationPrefs::setSocialTrend),
        Topic("🤖 موزیک AI هفته", "Weekly AI music", NotificationPrefs::isAiMusic, NotificationPrefs::setAiMusic),
        Topic("⚽ اخبار ورزشی", "Sports news", NotificationPrefs::isSportsNews, NotificationPrefs::setSportsNews),
        Topic("🤼 کشتی", "Wrestling news", NotificationPrefs::isWrestlingNews, NotificationPrefs::setWrestlingNews),
        Topic("📺 آپارات", "Aparat", NotificationPrefs::isAparatAnnounce, NotificationPrefs::setAparatAnnounce),
    )

    fun show(activity: Activity, force: Boolean) {
        val p = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (!force && p.getBoolean(KEY_DONE, false)) return
        p.edit().putBoolean(KEY_DONE, true).apply()
        val en = LanguageManager.isEnglish(activity)
        val checked = TOPICS.map { it.get(activity) }.toBooleanArray()
        AlertDialog.Builder(activity)
            .setTitle(if (en) "Which notices do you want?" else "چه اعلان‌هایی می‌خواهی؟")
            .setMultiChoiceItems(TOPICS.map { if (en) it.en else it.fa }.toTypedArray(), checked) { _, i, on ->
                checked[i] = on
            }
            .setPositiveButton(if (en) "Save" else "ذخیره") { _, _ ->
                TOPICS.forEachIndexed { i, t -> t.set(activity, checked[i]) }
                NotificationPrefs.schedulePolling(activity)
            }
            .setNegativeButton(if (en) "Later" else "بعداً", null)
            .show()
    }
}
