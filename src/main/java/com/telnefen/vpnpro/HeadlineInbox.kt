package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The latest headlines the alert worker fetched, kept for the 2-hour highlight. */
object HeadlineInbox {

    private const val PREF = "headline_inbox_v1"
    private const val KEY = "items"

    fun save(ctx: Context, items: List<NewsItem>) {
        val a = JSONArray()
        items.take(20).forEach {
            a.put(JSONObject()
                .put("titleFa", it.titleFa).put("titleEn", it.titleEn)
                .put("summaryFa", it.summaryFa).put("summaryEn", it.summaryEn)
                .put("category", it.category).put("importance", it.importance)
                .put("icon", it.icon).put("timeLabel", it.timeLabel).put("url", it.url))
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply()
    }

    fun load(ctx: Context): List<NewsItem> = try {
        val a = JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]")
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            NewsItem(
                o.optString("titleFa"), o.optString("titleEn"), o.optString("summaryFa"), o.optString("summaryEn"),
                o.optString("category"), o.optString("importance"), o.optString("icon"), o.optString("timeLabel"),
                o.optString("url"),
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}
