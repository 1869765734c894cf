/*
 * Stores user-added media search sources as one JSON array string in a private SharedPreferences
 * file. getCustomSources parses the whole array into CustomMediaSource objects. Adding and
 * deleting both read the full list, change it in memory, and rewrite the entire array through
 * saveSources. Adding only works when LicenseStore.isVip is true, and it returns a success flag
 * with a user-facing message.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import kotlin.Pair
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages user-configured custom media search sources — adding them is VIP-exclusive.
 */
object CustomMediaSourceStore {

    private const val PREF = "vpn_custom_media_sources"
    private const val KEY_SOURCES = "sources_json"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Retrieve all custom media sources from local storage. */
    fun getCustomSources(ctx: Context): List<CustomMediaSource> {
        // A missing key falls back to "[]", so an empty store gives an empty list.
        val raw = prefs(ctx).getString(KEY_SOURCES, "[]") ?: "[]"
        val out = ArrayList<CustomMediaSource>()
        // Any parse error is swallowed, and entries parsed before the failure are still returned,
        // so callers never see an exception here.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // isEnabled defaults to true and dateAdded to the current time when those keys are
                // absent.
                out.add(
                    CustomMediaSource(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        searchUrlPattern = o.getString("searchUrlPattern"),
                        isEnabled = o.optBoolean("isEnabled", true),
                        dateAdded = o.optLong("dateAdded", System.currentTimeMillis())
                    )
                )
            }
        } catch (e: Exception) { }
        return out
    }

    /** Add a new custom search source. Verifies VIP status. */
    fun addCustomSource(ctx: Context, name: String, urlPattern: String): Pair<Boolean, String> {
        val isVip = LicenseStore.isVip(ctx)
        if (!isVip) {
            return Pair(false, "قابلیت افزودن سورس اختصاصی منحصراً مخصوص کاربران VIP است.")
        }

        val cleanName = name.trim()
        val cleanUrl = urlPattern.trim()

        if (cleanName.isBlank()) {
            return Pair(false, "نام سورس نمی\u200cتواند خالی باشد.")
        }
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            return Pair(false, "آدرس سورس باید با http:// یا https:// شروع شود.")
        }

        // Format url pattern to contain %s placeholder safely
        val formattedPattern = if (cleanUrl.contains("%s")) {
            cleanUrl
        } else {
            if (cleanUrl.endsWith("=")) {
                "$cleanUrl%s"
            } else {
                // Default query parameter suffix
                "$cleanUrl?q=%s"
            }
        }

        val current = ArrayList(getCustomSources(ctx))
        // The id is "src_" plus the current epoch milliseconds.
        val newSrc = CustomMediaSource(
            id = "src_" + System.currentTimeMillis(),
            name = cleanName,
            searchUrlPattern = formattedPattern,
            isEnabled = true
        )
        current.add(newSrc)
        saveSources(ctx, current)

        return Pair(true, "سورس '$cleanName' با موفقیت اضافه شد!")
    }

    /** Delete a specific custom media source. */
    fun deleteCustomSource(ctx: Context, id: String) {
        val current = ArrayList(getCustomSources(ctx))
        // Removes every stored source whose id matches; an unknown id leaves the list unchanged,
        // but it is still rewritten.
        current.removeAll { it.id == id }
        saveSources(ctx, current)
    }

    /**
     * The keys written here must match the ones getCustomSources reads, or saved values are lost
     * or replaced by defaults on the next read.
     */
    private fun saveSources(ctx: Context, list: List<CustomMediaSource>) {
        val arr = JSONArray()
        for (item in list) {
            val o = JSONObject()
            o.put("id", item.id)
            o.put("name", item.name)
            o.put("searchUrlPattern", item.searchUrlPattern)
            o.put("isEnabled", item.isEnabled)
            o.put("dateAdded", item.dateAdded)
            arr.put(o)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getCustomSources call sees the new list.
        prefs(ctx).edit().putString(KEY_SOURCES, arr.toString()).apply()
    }
}
