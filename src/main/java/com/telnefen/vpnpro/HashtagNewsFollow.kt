package com.telnefen.vpnpro

import android.content.Context
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Followed hashtags / keywords: headlines come from the Google News RSS search, and pollNewHits
 * reports each link once.
 */
object HashtagNewsFollow {

    private const val PREF = "hashtag_news_follow_v1"
    private const val KEY_TAGS = "tags"
    private const val KEY_SEEN = "seen_links"
    private const val KEY_ENABLED = "enabled"
    private const val MAX_SEEN = 400

    data class TagHit(val tag: String, val title: String, val sourceLabel: String, val link: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun readList(ctx: Context, key: String): MutableList<String> {
        val a = try { JSONArray(prefs(ctx).getString(key, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.toMutableList()
    }

    private fun writeList(ctx: Context, key: String, list: List<String>) {
        prefs(ctx).edit().putString(key, JSONArray(list).toString()).apply()
    }

    fun listTags(ctx: Context): List<String> = readList(ctx, KEY_TAGS)

    /** "#AI " and "ai" are the same tag; a blank or repeated tag is refused. */
    fun addTag(ctx: Context, raw: String): Boolean {
        val tag = raw.trim().trimStart('#').trim().replace(Regex("\\s+"), " ")
        if (tag.isBlank()) return false
        val tags = readList(ctx, KEY_TAGS)
        if (tags.any { it.equals(tag, ignoreCase = true) }) return false
        tags.add(tag)
        writeList(ctx, KEY_TAGS, tags)
        return true
    }

    fun removeTag(ctx: Context, tag: String) {
        writeList(ctx, KEY_TAGS, readList(ctx, KEY_TAGS).filterNot { it.equals(tag, ignoreCase = true) })
    }

    /** Blocking. */
    fun fetchForTag(tag: String, limit: Int): List<FeedItem> =
        DiscoverFeedEngine.fetchUrlBlocking(
            "https://news.google.com/rss/search?q=" + URLEncoder.encode(tag, "UTF-8") + "&hl=fa&gl=IR&ceid=IR:fa",
            "Google News",
            limit,
        )

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /**
     * Blocking. Every fetched link is remembered, so a headline is reported at most once; at most
     * maxNotify of the unseen ones are returned.
     */
    fun pollNewHits(ctx: Context, maxNotify: Int): List<TagHit> {
        val seen = readList(ctx, KEY_SEEN)
        val hits = ArrayList<TagHit>()
        for (tag in listTags(ctx)) {
            for (item in fetchForTag(tag, 10)) {
                val key = item.link.ifBlank { item.title }
                if (key in seen) continue
                seen.add(key)
                if (hits.size < maxNotify) hits.add(TagHit(tag, item.title, item.source, item.link))
            }
        }
        while (seen.size > MAX_SEEN) seen.removeAt(0)
        writeList(ctx, KEY_SEEN, seen)
        return hits
    }
}
