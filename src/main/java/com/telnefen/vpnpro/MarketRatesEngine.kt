/*
 * Fetches USD-based exchange rates and a gold price over HTTP, converts them into approximate rial
 * values, and returns them as a list of MarketRate rows. fetch runs on a worker thread and posts
 * its result to the main thread. It tries the live endpoints first, then the SharedPreferences
 * cache, then a fixed sample list. fetchBlocking follows the same order but skips the sample and
 * may return null. Each successful live fetch overwrites the cache, so the cache holds the last
 * good live list.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import kotlin.concurrent.thread

/** Live FX + gold (approximate IRR conversions) — not official Iranian bank quotes. */
object MarketRatesEngine {

    private const val PREF = "discover_market_cache_v1"
    private const val KEY_JSON = "last_json"
    private const val KEY_TS = "last_ts"
    /**
     * Bound to the main looper, so callbacks posted from the worker thread run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Dispatches callback on main thread. */
    fun fetch(ctx: Context, cb: (List<MarketRate>, Boolean) -> Unit) {
        // Each call starts its own thread, so overlapping calls each make their own network
        // requests and each may write the cache.
        thread(name = "market-rates") {
            val live = tryLive()
            if (live != null) {
                saveCache(ctx, live)
                // The Boolean is true only for live data; cached and sample results both report
                // false.
                mainHandler.post { cb(live, true) }
                return@thread
            }
            val cached = loadCache(ctx)
            if (cached != null) {
                mainHandler.post { cb(cached, false) }
                return@thread
            }
            mainHandler.post { cb(fallbackSample(), false) }
        }
    }

    /** Blocking variant for call from a background thread. */
    fun fetchBlocking(ctx: Context): List<MarketRate>? =
        tryLive()?.also { saveCache(ctx, it) } ?: loadCache(ctx)

    /**
     * Returns null on any exception, including network and JSON failures, and also when the
     * response has no rates object, so callers fall back to the cache.
     */
    private fun tryLive(): List<MarketRate>? {
        return try {
            val url = URL("https://open.er-api.com/v6/latest/USD")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 9000
                readTimeout = 9000
                setRequestProperty("User-Agent", "PersianVpnDiscover/3.1.7")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val rates = JSONObject(body).optJSONObject("rates") ?: return null
            // Each rate is read as units of that currency per one USD; a missing code reads as
            // 0.0, and its row is dropped later.
            val eur = rates.optDouble("EUR", 0.0)
            val gbp = rates.optDouble("GBP", 0.0)
            val tryLira = rates.optDouble("TRY", 0.0)
            val aed = rates.optDouble("AED", 0.0)
            // An IRR rate that is missing or not above 1000 is treated as unusable and replaced by
            // the fixed fallback.
            val irrPerUsd = rates.optDouble("IRR", 0.0).takeIf { it > 1000 } ?: 920000.0
            val goldUsd = tryGoldUsd() ?: 2650.0
            // The ounce price divided by 31.1035 grams per troy ounce gives USD per gram, times
            // 0.75 for 18-karat purity, then converted to rials: 2650 / 31.1035 × 0.75 × 920000 ≈
            // 58.8 million.
            val goldIrrPerGram18 = (goldUsd / 31.1035 * 0.75) * irrPerUsd

            // Each foreign currency is IRR per USD divided by its units per USD, e.g. 920000 /
            // 0.92 = 1,000,000 rials per euro.
            val list = listOf(
                MarketRate("USD", "دلار آمریکا", "US Dollar", irrPerUsd, "ریال تقریبی", "approx IRR", "💵"),
                MarketRate("EUR", "یورو", "Euro", if (eur > 0) irrPerUsd / eur else 0.0, "ریال تقریبی", "approx IRR", "💶"),
                MarketRate("GBP", "پوند", "Pound", if (gbp > 0) irrPerUsd / gbp else 0.0, "ریال تقریبی", "approx IRR", "💷"),
                MarketRate("AED", "درهم امارات", "UAE Dirham", if (aed > 0) irrPerUsd / aed else 0.0, "ریال تقریبی", "approx IRR", "🏦"),
                MarketRate("TRY", "لیر ترکیه", "Turkish Lira", if (tryLira > 0) irrPerUsd / tryLira else 0.0, "ریال تقریبی", "approx IRR", "🇹🇷"),
                MarketRate("XAU", "طلای جهانی (انس)", "Gold ounce (USD)", goldUsd, "دلار", "USD", "🥇"),
                MarketRate("GOLD18", "طلای ۱۸ عیار (تقریبی)", "18k gold (approx)", goldIrrPerGram18, "ریال / گرم", "IRR / gram", "✨")
            )
            // Removes rows whose source rate was missing or zero, so the list may hold fewer than
            // seven entries.
            list.filter { it.value > 0 }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only the first item's xauPrice is read; an empty array, a non-positive price or any failure
     * yields null, and tryLive then substitutes its fixed ounce price.
     */
    private fun tryGoldUsd(): Double? {
        return try {
            val url = URL("https://data-asg.goldprice.org/dbXRates/USD")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", "PersianVpnDiscover/3.1.7")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val arr = JSONObject(body).optJSONArray("items") ?: return null
            if (arr.length() == 0) return null
            val item = arr.getJSONObject(0)
            val price = item.optDouble("xauPrice", 0.0)
            if (price > 0) price else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Used by fetch only when live data and the cache are both unavailable; its unit labels mark
     * the values as samples.
     */
    private fun fallbackSample(): List<MarketRate> = listOf(
        MarketRate("USD", "دلار آمریکا", "US Dollar", 920000.0, "ریال تقریبی (نمونه)", "approx sample", "💵"),
        MarketRate("EUR", "یورو", "Euro", 1000000.0, "ریال تقریبی (نمونه)", "approx sample", "💶"),
        MarketRate("XAU", "طلای جهانی (انس)", "Gold ounce", 2650.0, "دلار (نمونه)", "USD sample", "🥇")
    )

    /**
     * The key names written here must match the ones loadCache reads; apply() commits the write
     * asynchronously.
     */
    private fun saveCache(ctx: Context, rates: List<MarketRate>) {
        val jo = JSONObject()
        val arr = JSONArray()
        rates.forEach { r ->
            arr.put(JSONObject().apply {
                put("code", r.code)
                put("labelFa", r.labelFa)
                put("labelEn", r.labelEn)
                put("value", r.value)
                put("unitFa", r.unitFa)
                put("unitEn", r.unitEn)
                put("icon", r.icon)
            })
        }
        jo.put("rates", arr)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, jo.toString())
            .putLong(KEY_TS, System.currentTimeMillis())
            .apply()
    }

    private fun loadCache(ctx: Context): List<MarketRate>? {
        // Any malformed or incomplete entry makes the whole cache unreadable rather than yielding
        // partial rows; only a missing icon is tolerated and gets a default.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_JSON, null) ?: return null
        return try {
            val jo = JSONObject(raw)
            val arr = jo.getJSONArray("rates")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                MarketRate(
                    code = o.getString("code"),
                    labelFa = o.getString("labelFa"),
                    labelEn = o.getString("labelEn"),
                    value = o.getDouble("value"),
                    unitFa = o.getString("unitFa"),
                    unitEn = o.getString("unitEn"),
                    icon = o.optString("icon", "💱")
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    fun formatValue(v: Double): String {
        val nf = NumberFormat.getNumberInstance(Locale("fa", "IR"))
        // Values of 100 or more show no fraction and smaller ones show up to two digits, so the
        // gold ounce price rounds to whole dollars while small rates keep their decimals.
        nf.maximumFractionDigits = if (v >= 100) 0 else 2
        return nf.format(v)
    }
}
