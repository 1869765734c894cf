package com.telnefen.vpnpro

import android.content.Context
import org.json.JSONObject

/**
 * Decides which user IDs are reserved. A reserved ID can only be claimed
 * with the unlock code on a device that may open the owner panel.
 */
object ReservedUsernames {
    @Volatile
    private var cached: Set<String>? = null

    private val FALLBACK: Set<String> = setOf(
        "samplecoder", "acmeapps", "acme_apps", "owner", "admin",
        "king", "queen", "vip", "premium",
    )

    fun ownerOnly(ctx: Context? = null): Set<String> {
        // Once a set is cached it is returned for every later call, so a first call without a
        // Context keeps FALLBACK for the rest of the process.
        cached?.let { return it }
        val loaded = loadFromAssets(ctx)
        cached = loaded
        return loaded
    }

    private fun loadFromAssets(ctx: Context?): Set<String> {
        if (ctx == null) return FALLBACK
        return try {
            val raw = ctx.assets.open("reserved_usernames.json")
                .bufferedReader()
                .use { it.readText() }
            // A missing file, bad JSON or no "names" array throws and yields FALLBACK; an array
            // holding only blank names also yields FALLBACK.
            val arr = JSONObject(raw).getJSONArray("names")
            (0 until arr.length())
                .map { arr.getString(it).lowercase().trim() }
                .filter { it.isNotBlank() }
                .toSet()
                .ifEmpty { FALLBACK }
        } catch (_: Exception) {
            FALLBACK
        }
    }

    /** True for IDs that are original names/words, too short, punctuation only, or in the reserved bank. */
    fun isReserved(userId: String, ctx: Context? = null): Boolean {
        // Other characters are dropped, so "Ad Min!" is checked as "admin".
        val clean = userId.trim().lowercase().filter {
            it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' || it == '+'
        }
        val compactEarly = clean.replace("_", "").replace("-", "").replace(".", "").replace("+", "")

        if (OriginalNames.hit(clean) || OriginalNames.hit(compactEarly)) return true
        if (OriginalWords.hit(clean) || OriginalWords.hit(compactEarly)) return true

        // Runs on the cleaned form, so "ab!!" becomes "ab" and counts as too short.
        if (clean.length < 4) return true
        if (isPunctuationOnlyId(clean)) return true

        val bank = ownerOnly(ctx)
        if (bank.contains(clean)) return true

        // Compare without separators so "a_b" and "a.b" match the same reserved name.
        val compact = clean.replace("_", "").replace("-", "").replace(".", "").replace("+", "")
        // Reached by IDs of more than 32 separators, which isPunctuationOnlyId does not cover.
        if (compact.isEmpty()) return true
        return bank.any { reserved ->
            val r = reserved.replace("_", "").replace("-", "").replace(".", "").replace("+", "")
            r.isNotEmpty() && compact == r
        }
    }

    /** IDs of 4 to 32 chars made only of `_`, `+`, `.`, `-` (after trim) — e.g. ____, ++++. */
    fun isPunctuationOnlyId(userId: String): Boolean {
        val clean = userId.trim()
        if (clean.length !in 4..32) return false
        return clean.all { it == '_' || it == '+' || it == '.' || it == '-' }
    }

    fun canClaim(ctx: Context, userId: String, unlockCode: String = ""): Boolean {
        if (!isReserved(userId, ctx)) return true
        // A reserved ID needs both the exact code and a device that can open the panel.
        if (unlockCode != "UNLOCK_CODE_PLACEHOLDER") return false
        return OwnerDeviceLock.canOpenPanel(ctx)
    }
}
