/*
 * Keeps per-device licensing state in one private SharedPreferences file: a device ban flag and
 * reason, a free-trial usage ledger, a stored Ed25519-signed JWT and a streak of rejected JWT
 * entries. Access checks flow through tier(), which rereads and fully verifies the stored JWT on
 * every call, and hasActiveSubscription(), which combines that tier with ServerPlan. Trial time
 * advances only when trialRemainingMs runs: it ticks the ledger through AccessWindow and mirrors
 * the used amount to TrialHardware, which also sets a floor. The ban flag short-circuits the
 * trial, tier, subscription, VIP and connect checks. The rest builds status text and opens chat
 * apps or a browser, with a toast as the last fallback.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.widget.Toast

import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Holds no in-memory state; everything persists in SharedPreferences, so each method takes a
 * Context and rereads prefs on every call.
 */
object LicenseStore {
    private const val PREF = "vpn_pro_license"
    private const val KEY_TRIAL_START = "trial_start_epoch_ms"
    /**
     * Accumulated trial milliseconds; raised to TrialHardware's floor whenever it is read, and
     * clamped to 0..TRIAL_MS on the first tick.
     */
    private const val KEY_TRIAL_USED = "trial_used_ms"
    /** SystemClock.elapsedRealtime at last tick. */
    private const val KEY_TRIAL_LAST_ELAPSED = "trial_last_elapsed_ms"
    /** Wall clock at last tick. */
    private const val KEY_TRIAL_LAST_WALL = "trial_last_wall_ms"
    /**
     * Consecutive rejected saveJwt submissions; reset to 0 by a successful save or by unbanDevice,
     * but not by banDevice.
     */
    private const val KEY_JWT_FAILS = "jwt_fail_streak"

    /**
     * 30 × 60 × 1000 = 1_800_000.
     */
    const val TRIAL_MS = 1_800_000L  // 30-minute free trial
    /**
     * Read by loadPublicKey on every verification; the key is not cached.
     */
    private const val PUB_ASSET = "license/ed25519_public.pem"
    /**
     * saveJwt compares input against this constant case-sensitively, before the ban check, and
     * always rejects it.
     */
    const val MASTER_PASS = "MASTER_PASS_PLACEHOLDER"
    const val TELEGRAM_URL = "https://t.me/SampleSupport"
    const val INSTAGRAM_URL = "https://www.instagram.com/sample_account/"
    const val INSTAGRAM_HANDLE = "sample_account"
    const val TELEGRAM_BOT = "@SampleHelperBot"
    const val TELEGRAM_BOT_URL = "https://t.me/SampleHelperBot"

    /** JWT + V2Ray subscription — send message to this number for MID payment. */
    const val SUBSCRIBE_PHONE = "+44 7700900123"

    /**
     * Both values are const, so SUBSCRIBE_PHONE is inlined into this template at compile time.
     */
    const val SUBSCRIBE_INFO = "برای تهیه اشتراک و پشتیبانی در واتساپ پیام بدهید: $SUBSCRIBE_PHONE"

    /** WhatsApp number in wa.me form. */
    const val WHATSAPP_PHONE = "447700900123"
    /**
     * WHATSAPP_PHONE is digits-only for the link query parameters in openWhatsApp, while this form
     * is what the failure toast shows.
     */
    const val WHATSAPP_PUBLIC = "+44 7700900123"

    /** Telegram owner handles for payment/support. */
    const val TELEGRAM_OWNER = "@SampleOwner"
    const val TELEGRAM_OWNER_URL = "https://t.me/SampleOwner"

    /** Telegram channel contact for support. */
    const val SUPPORT_TELEGRAM = "@SampleSupport"
    /**
     * Alias with the same value as WHATSAPP_PHONE.
     */
    const val WHATSAPP_HANDLE = WHATSAPP_PHONE

    /** 30 days in milliseconds. */
    const val LICENSE_MS = 2_592_000_000L
    /** 30 days in seconds. */
    const val EXACT_30_SEC = 2_592_000L

    /**
     * Set by banDevice and cleared by unbanDevice; isDeviceBanned reads the flag with a default of
     * false.
     */
    private const val KEY_BANNED = "device_is_banned"
    private const val KEY_BAN_REASON = "device_ban_reason"

    /**
     * Every caller gets the same MODE_PRIVATE file; edits here use apply(), so a write is visible
     * to later reads in the process immediately, while the disk write happens asynchronously.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * SHA-256 of ANDROID_ID plus four Build fields joined by underscores, hex-encoded to 64
     * characters, then cut to the first 32 and uppercased. A null ANDROID_ID falls back to a fixed
     * literal. Changing any input or the format changes the MID and makes verifyJwtTier reject
     * every JWT already issued.
     */
    fun machineId(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "device_id"
        val hardwareFingerprint = "${androidId}_${Build.BOARD}_${Build.BRAND}_${Build.HARDWARE}_${Build.MODEL}"
        val md = MessageDigest.getInstance("SHA-256")
        val dig = md.digest(hardwareFingerprint.toByteArray())
        // Each byte becomes exactly two lowercase hex digits, negative bytes included, so take(32)
        // keeps the first 16 digest bytes.
        return dig.joinToString("") { "%02x".format(it) }.take(32).uppercase()
    }

    // ─── DEVICE BAN ───────────────────────────────────────────────────
    fun isDeviceBanned(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_BANNED, false)

    /**
     * Also removes the stored JWT, so tier() reports "normal" even after a later unban until a new
     * JWT is saved; the fail streak is left as is.
     */
    fun banDevice(ctx: Context, reason: String = "Tampering / License forge attempt detected") {
        prefs(ctx).edit()
            .putBoolean(KEY_BANNED, true)
            .putString(KEY_BAN_REASON, reason)
            .remove("jwt")   // nuke any bad JWT
            .apply()
    }

    /**
     * Clears the flag and reason and resets the fail streak; the JWT removed by banDevice is not
     * restored.
     */
    fun unbanDevice(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean(KEY_BANNED, false)
            .remove(KEY_BAN_REASON)
            .putInt(KEY_JWT_FAILS, 0)
            .apply()
    }

    /**
     * Empty when never banned or after unbanDevice.
     */
    fun banReason(ctx: Context): String =
        prefs(ctx).getString(KEY_BAN_REASON, "") ?: ""

    // ─── JWT HARD CHECK PLANE ─────────────────────────────────────────
    /**
     * Structural check only: at least 60 characters and three non-blank
     * dot-separated parts.
     */
    fun looksLikeJwt(token: String): Boolean {
        val t = token.trim()
        // A 10-character "a.b.c" fails here; any string of 60+ characters with exactly two dots
        // and three non-blank parts passes, even if the parts are not base64.
        if (t.length < 60) return false
        val parts = t.split(".")
        return parts.size == 3 && parts.all { it.isNotBlank() }
    }

    /**
     * First call wins: it records the current wall clock once and afterwards returns the stored
     * value. advanceTrial may also write this key when it migrates an install.
     */
    fun ensureTrialStart(ctx: Context): Long {
        val p = prefs(ctx)
        val existing = p.getLong(KEY_TRIAL_START, 0L)
        if (existing > 0L) return existing
        val now = System.currentTimeMillis()
        p.edit().putLong(KEY_TRIAL_START, now).apply()
        return now
    }

    /** Remaining free-trial time; 0 when banned or subscribed. */
    fun trialRemainingMs(ctx: Context): Long {
        // A banned device returns before advanceTrial, so its ledger does not advance.
        if (isDeviceBanned(ctx)) return 0L
        // Runs before the subscription check, so the trial ledger keeps ticking for subscribers
        // even though their result is discarded.
        val rem = advanceTrial(ctx)
        if (hasActiveSubscription(ctx)) return 0L  // paid users skip free-trial clock
        return rem
    }

    /**
     * Gate through the saved V2Ray config when it is directly dialable (http or socks5).
     * Null without a subscription or a usable config.
     */
    fun paidSocksGate(ctx: Context): Gate? {
        if (!hasActiveSubscription(ctx)) return null
        val v2 = V2RayConfigStore.load(ctx) ?: return null
        // Rejects a saved config that is not dialable, has a blank host, or has a port of 0 or
        // outside 1..65535.
        if (!v2.dialable || v2.host.isBlank() || v2.port !in 1..65535) return null
        // Any protocol beginning with "http", "https" included, yields an http gate; every other
        // dialable protocol yields socks5.
        if (v2.protocol.startsWith("http")) {
            return Gate("${v2.host}:${v2.port}", "http", "v2ray", "v2ray", true, "free")
        }
        return Gate("${v2.host}:${v2.port}", "socks5", "v2ray", "v2ray", true, "free")
    }

    /**
     * Local xray-core SOCKS gate for saved configs that are not directly dialable
     * but convert to xray JSON, when the core is available.
     */
    fun paidXrayGate(ctx: Context): Gate? {
        if (!hasActiveSubscription(ctx)) return null
        val v2 = V2RayConfigStore.load(ctx) ?: return null
        // Only non-dialable configs reach the xray path, so the two gate methods never both return
        // a gate for the same config.
        if (v2.dialable) return null // direct dialable handled above
        if (V2RayShare.xrayJson(v2.raw) == null) return null
        // This method only checks that the core is available; it starts nothing, and the gate it
        // returns points at a fixed loopback port.
        if (!XrayCoreRunner.available(ctx)) return null
        return Gate(
            "127.0.0.1:10809", "socks5",
            v2.protocol, "xray", true, "free"
        )
    }

    /** Advances the stored trial ledger and returns the trial time left. */
    private fun advanceTrial(ctx: Context): Long {
        // Two paths: on the first tick, when no clock baselines are stored, it derives usage from
        // the stored start time and records baselines; on later ticks it delegates to
        // AccessWindow.tickTrial with both clocks and stores the new baselines. Example: a legacy
        // install whose start is 10 minutes old gets used = 600_000 and returns 1_200_000 left.
        val p = prefs(ctx)
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        var used = p.getLong(KEY_TRIAL_USED, 0L)
        val lastElapsed = p.getLong(KEY_TRIAL_LAST_ELAPSED, 0L)
        val lastWall = p.getLong(KEY_TRIAL_LAST_WALL, 0L)

        // never go below the floor kept by TrialHardware
        val floor = TrialHardware.floorUsed(ctx)
        // The TrialHardware floor can only raise usage here, so clearing these prefs alone cannot
        // lower it.
        if (floor > used) used = floor

        // A first tick is detected only when both baselines are 0.
        if (lastElapsed <= 0L && lastWall <= 0L) {
            val oldStart = p.getLong(KEY_TRIAL_START, 0L)
            if (oldStart > 0L) {
                // migrate installs that only stored a start time
                used = maxOf(used, (wallNow - oldStart).coerceAtLeast(0L))
            }
            // A start two hours old yields used = 1_800_000, so this path returns 0.
            used = used.coerceIn(0L, TRIAL_MS)
            p.edit()
                .putLong(KEY_TRIAL_USED, used)
                .putLong(KEY_TRIAL_LAST_ELAPSED, elapsedNow)
                .putLong(KEY_TRIAL_LAST_WALL, wallNow)
                .putLong(KEY_TRIAL_START, if (oldStart > 0L) oldStart else wallNow)
                .apply()
            // Both paths mirror the stored usage to TrialHardware after writing prefs.
            TrialHardware.remember(ctx, used)
            return (TRIAL_MS - used).coerceAtLeast(0L)
        }

        // The used and left values come from AccessWindow and are stored as returned.
        val result = AccessWindow.tickTrial(used, lastElapsed, lastWall, elapsedNow, wallNow)
        used = result.usedMs
        // The stored wall baseline never decreases: if the wall clock moved backwards, the
        // previous value is kept. The elapsedRealtime baseline is always replaced with the current
        // reading.
        val nextWall = if (wallNow > lastWall) wallNow else lastWall
        p.edit()
            .putLong(KEY_TRIAL_USED, used)
            .putLong(KEY_TRIAL_LAST_ELAPSED, elapsedNow)
            .putLong(KEY_TRIAL_LAST_WALL, nextWall)
            .apply()
        TrialHardware.remember(ctx, used)
        return result.leftMs
    }

    /**
     * Integer division truncates, so 1_999 ms reports 1 second; the cap only guards the Int
     * conversion.
     */
    fun trialRemaining(ctx: Context): Int {
        return (trialRemainingMs(ctx) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /** True for a pro/ultra license or an active server plan; never when banned. */
    fun hasActiveSubscription(ctx: Context): Boolean {
        // A ban wins over both a verified JWT and an active server plan.
        if (isDeviceBanned(ctx)) return false
        // tier() verifies the JWT signature and reloads the key asset on every call, and many
        // methods here call this more than once per result.
        if (tier(ctx) in listOf("pro", "ultra")) return true
        return ServerPlan.active(ctx)
    }

    /** Why connecting is blocked, or null when it is allowed. */
    fun connectBlockReason(ctx: Context): String? {
        // Only the ban blocks connecting; trial and subscription state do not affect canConnect.
        if (isDeviceBanned(ctx)) return "این دستگاه مسدود است."
        return null
    }

    fun canConnect(ctx: Context): Boolean {
        return connectBlockReason(ctx) == null
    }

    /** Subscription time left: the later of the JWT expiry and the server plan end. */
    fun subscriptionLeftMs(ctx: Context): Long {
        if (!hasActiveSubscription(ctx)) return 0L
        // The expiry is read from the stored token without verifying its signature, but only after
        // hasActiveSubscription has passed; the plan may be what made the subscription active.
        val jwt = prefs(ctx).getString("jwt", "").orEmpty()
        val jwtExp = if (jwt.isBlank()) null else signedExpSec(jwt)
        val fromJwt = jwtExp?.let { (it * 1000L - System.currentTimeMillis()).coerceAtLeast(0L) } ?: 0L
        val fromPlan = (ServerPlan.untilMs(ctx) - System.currentTimeMillis()).coerceAtLeast(0L)
        // Example: a JWT expiring in 5 days and an ended plan gives 432_000_000 ms from the JWT.
        return maxOf(fromJwt, fromPlan)
    }

    fun renewalLine(ctx: Context): String = pathLine(ctx, english = false)

    /**
     * Branch order: volume mode first, even without a subscription, then a subscribed trial-mode
     * plan, then any subscription, then the local free trial. Every branch appends the price line,
     * which is fixed text in English and comes from UsageLedger otherwise.
     */
    fun pathLine(ctx: Context, english: Boolean): String {
        val price = if (english) "3 toman per GB." else UsageLedger.priceLine()
        val mode = ServerPlan.mode(ctx)
        if (mode == "volume") {
            // Clamped to 0 when used bytes exceed the quota.
            val left = (ServerPlan.quotaBytes(ctx) - ServerPlan.usedBytes(ctx)).coerceAtLeast(0L)
            val gb = UsageLedger.fmtGb(left)
            return if (english) "V2Ray volume left: $gb\n$price"
            else "حجم V2Ray: $gb مانده\n$price"
        }
        if (hasActiveSubscription(ctx) && mode == "trial") {
            val left = leftWords(subscriptionLeftMs(ctx))
            return if (english) "V2Ray test: $left left. Once per phone.\n$price"
            else "تست V2Ray: $left مانده. هر گوشی فقط یک بار.\n$price"
        }
        if (hasActiveSubscription(ctx)) {
            val left = leftWords(subscriptionLeftMs(ctx))
            return if (english) "V2Ray plan: $left left. Connect uses V2Ray.\n$price"
            else "اشتراک V2Ray: $left مانده. اتصال با V2Ray است.\n$price"
        }
        // This call ticks the trial ledger, so building this text also advances the trial.
        val local = trialRemainingMs(ctx)
        return if (local <= 0L) {
            if (english) "The free half hour on this phone is over. V2Ray needs a plan. Free public gates stay.\n$price"
            else "نیم‌ساعت رایگان این گوشی تمام شده. برای V2Ray طرح لازم است. درگاه عمومی می‌ماند.\n$price"
        } else {
            val clock = minuteClock(local)
            if (english) "Free on this phone: $clock. Then a plan. Until then, free public gates.\n$price"
            else "رایگان این گوشی: $clock. بعدش طرح لازم است. تا آن موقع درگاه عمومی آزاد است.\n$price"
        }
    }

    /** m:ss under an hour, otherwise AccessWindow's wording. */
    private fun leftWords(leftMs: Long): String {
        // 1..3_599_999 ms shows m:ss, so 1_781_000 gives "29:41"; 0, negative values and an hour
        // or more go to AccessWindow.formatLeft.
        if (leftMs in 1..3_599_999L) return minuteClock(leftMs)
        return AccessWindow.formatLeft(leftMs)
    }

    /** m:ss form, e.g. 29:41 / 2:11. */
    private fun minuteClock(leftMs: Long): String {
        // 131_000 ms → 131 s → "2:11". Minutes are not capped at 59, and Locale.US keeps the
        // digits ASCII.
        val sec = (leftMs / 1000L).coerceAtLeast(0L)
        val m = sec / 60L
        val s = sec % 60L
        return String.format(Locale.US, "%d:%02d", m, s)
    }

    /** Unsigned read of exp for UI only — enforcement still goes through Ed25519. */
    private fun signedExpSec(jwt: String): Long? {
        // Returns null for a wrong part count, a base64 or JSON failure, or a span that
        // AccessWindow rejects; exp is in seconds, and subscriptionLeftMs multiplies it by 1000.
        val parts = jwt.split(".")
        if (parts.size != 3) return null
        return try {
            val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING))
            val o = JSONObject(json)
            val exp = o.optLong("exp", 0L)
            val iat = o.optLong("iat", 0L)
            // Applies the same span rule as verifyJwtTier, so the displayed expiry comes only from
            // a token whose span would also pass verification.
            if (!AccessWindow.licenseSpanOk(iat, exp)) null else exp
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns "banned", the verified tier, or "normal". An expired or mismatched token stays
     * stored but yields "normal".
     */
    fun tier(ctx: Context): String {
        if (isDeviceBanned(ctx)) return "banned"
        val jwt = prefs(ctx).getString("jwt", "") ?: ""
        if (jwt.isNotBlank()) {
            val t = verifyJwtTier(ctx, jwt)
            if (t != null) return t
        }
        return "normal"
    }

    fun isVip(ctx: Context): Boolean {
        if (isDeviceBanned(ctx)) return false
        // UserProfileStore approval grants VIP even without a pro or ultra tier, but not on a
        // banned device.
        return tier(ctx) in listOf("pro", "ultra") || UserProfileStore.isVipApproved(ctx)
    }

    /** Returns (success, tierOrError). validates base64url, signature, and MID lock. */
    fun saveJwt(ctx: Context, jwt: String): Pair<Boolean, String> {
        // Order matters: trim, master-pass check, ban check, structure check, full verification,
        // fail counting, then storage. Only a verified token is persisted, in its trimmed form.
        val trimmed = jwt.trim()

        // The master pass is not a license.
        if (trimmed.equals(MASTER_PASS, ignoreCase = false)) {
            return false to "Master Pass به‌تنهایی Owner نمی‌سازد. دو سؤال امنیتی زیر همین کادر لازم است. اشتراک V2Ray با این رمز باز نمی‌شود."
        }

        if (isDeviceBanned(ctx)) return false to "این دستگاه مسدود است. Master Pass را وارد کنید یا با پشتیبانی تماس بگیرید."
        if (!looksLikeJwt(trimmed)) {
            return false to "این فیلد مخصوص سریال JWT (MID) است. برای کد ۸ رقمی ایمیل از صفحه Activate استفاده کنید."
        }

        val tier = verifyJwtTier(ctx, trimmed)
        if (tier == null) {
            // Every verification failure counts, including a valid signature with the wrong MID or
            // an expired token.
            val fails = prefs(ctx).getInt(KEY_JWT_FAILS, 0) + 1
            prefs(ctx).edit().putInt(KEY_JWT_FAILS, fails).apply()
            // Too many forge attempts → ban this device
            if (fails >= 8 && (trimmed.contains("fake", true) || trimmed.contains("crack", true))) {
                banDevice(ctx, "Repeated forged license attempts")
                return false to "دستگاه به دلیل تلاش‌های مشکوک مسدود شد."
            }
            return false to "سریال قبول نشد. لایسنس باید امضای درست، همین MID، و دقیقاً ۳۰×۲۴ ساعت اعتبار داشته باشد (نه یک ساعت کمتر یا بیشتر)."
        }
        // Success stores the token and resets the streak in one edit.
        prefs(ctx).edit()
            .putString("jwt", trimmed)
            .putInt(KEY_JWT_FAILS, 0)
            .apply()
        // The second element is the tier on success and a message on failure.
        return true to tier
    }

    /** Opens a WhatsApp chat with the support number, trying several link forms. */
    fun openWhatsApp(ctx: Context, customText: String = "سلام، برای تهیه اشتراک VIP برنامه NERD_V پیام می‌دهم.") {
        // If encoding throws, the toast with the public number is shown and nothing is launched.
        val encoded = try {
            Uri.encode(customText)
        } catch (e: Exception) {
            Toast.makeText(ctx, "واتساپ باز نشد — $WHATSAPP_PUBLIC را کپی کنید", Toast.LENGTH_SHORT).show()
            return
        }

        // Three link forms with the same phone and text, tried in this order.
        val candidates = listOf(
            "https://wa.me/$WHATSAPP_PHONE?text=$encoded",
            "https://api.whatsapp.com/send?phone=$WHATSAPP_PHONE&text=$encoded",
            "https://api.whatsapp.com/send/?phone=$WHATSAPP_PHONE&text=$encoded"
        )

        // For each URL, a launch restricted to the WhatsApp package comes first, then an
        // unrestricted VIEW. Because the unrestricted attempt accepts any handler, later
        // candidates are reached only when both attempts for the current URL throw.
        for (url in candidates) {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage("com.whatsapp")
                }
                ctx.startActivity(i)
                return
            } catch (e: Exception) {
                try {
                    // fallback to normal browser view (opens WhatsApp if installed via intent filter)
                    val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ctx.startActivity(fallback)
                    return
                } catch (_: Exception) {}
            }
        }

        // nothing opened: show the number
        Toast.makeText(ctx, "واتساپ باز نشد — $WHATSAPP_PUBLIC را کپی کنید", Toast.LENGTH_SHORT).show()
    }

    fun openFeedback(ctx: Context) {
        openWhatsApp(ctx,
            "💬 فیدبک NERD_V\nسلام الکس، فیدبک من درباره اپ NERD_V:\n\n" +
                "(اینجا بنویسید چه چیزی خوب بود / چه چیزی بهتر شود)\n")
    }

    fun openBugReport(ctx: Context) {
        // Falls back to "-" so a failure in machineId still opens the report with the template.
        val mid = try { machineId(ctx) } catch (_: Exception) { "-" }
        openWhatsApp(ctx,
            "🐛 گزارش مشکل NERD_V\nسلام الکس، یک مشکل در NERD_V دیدم.\n" +
                "MID: $mid\nچه کاری می‌کردم:\nچه خطایی دیدم:\n")
    }

    /**
     * These three only pick the URL; package preference and fallbacks live in openTelegramUrl.
     */
    fun openTelegram(ctx: Context) {
        openTelegramUrl(ctx, TELEGRAM_URL)
    }

    fun openTelegramBot(ctx: Context) {
        openTelegramUrl(ctx, TELEGRAM_BOT_URL)
    }

    fun openTelegramOwner(ctx: Context) {
        openTelegramUrl(ctx, TELEGRAM_OWNER_URL)
    }

    /** Prefer Telegram app, then any browser; never silent-fail. */
    private fun openTelegramUrl(ctx: Context, url: String) {
        // Each package is tried through openExternal, which also tries an unrestricted VIEW when
        // its package launch fails, so the first iteration already opens any handler; later
        // packages are reached only when both attempts fail.
        val telegramPkgs = listOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram")
        for (pkg in telegramPkgs) {
            if (openExternal(ctx, url, pkg)) return
        }
        // The final call passes no package, so openExternal shows the URL in a toast when nothing
        // opens.
        openExternal(ctx, url)
    }

    fun openInstagram(ctx: Context) {
        if (openExternal(ctx, INSTAGRAM_URL, "com.instagram.android")) return
        // Runs only when both attempts of the first call failed; it then retries the unrestricted
        // VIEW and shows the toast.
        if (openExternal(ctx, INSTAGRAM_URL)) return
    }

    /**
     * Open any URL — tries preferred package first, then generic VIEW; if nothing opened and
     * no package was preferred, shows the URL in a toast.
     * @return true if activity was likely launched (best-effort)
     */
    fun openExternal(ctx: Context, url: String, preferredPackage: String? = null): Boolean {
        // A blank preferred package is treated like none.
        if (!preferredPackage.isNullOrBlank()) {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage(preferredPackage)
                }
                ctx.startActivity(i)
                return true
            } catch (_: Exception) { }
        }
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
            return true
        } catch (_: Exception) { }
        // Calls that name a package stay silent on failure, so callers can chain them and let a
        // final package-less call report.
        if (preferredPackage.isNullOrBlank()) {
            Toast.makeText(ctx, url, Toast.LENGTH_LONG).show()
        }
        return false
    }

    // ─────────────── INTERNAL HARD VERIFY (signature + exp + MID lock) ───────────────
    private fun verifyJwtTier(ctx: Context, jwt: String): String? {
        // Steps: split, decode payload and signature, verify the Ed25519 signature over the ASCII
        // "header.payload", then check MID, span and expiry from the payload. Any failure returns
        // null; the header is never parsed.
        val parts = jwt.split(".")
        if (parts.size != 3) return null
        val payloadJson = try {
            String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING))
        } catch (_: Exception) {
            return null
        }
        val sig = try {
            Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_PADDING)
        } catch (_: Exception) {
            return null
        }
        val signingInput = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        // The key comes from the asset on every call; a body shorter than 32 bytes rejects the
        // token.
        val raw = loadPublicKey(ctx) ?: return null
        val verifier = Ed25519Signer()
        // The raw 32-byte key is read from offset 0.
        verifier.init(false, Ed25519PublicKeyParameters(raw, 0))
        verifier.update(signingInput, 0, signingInput.size)
        if (!verifier.verifySignature(sig)) return null

        val o = JSONObject(payloadJson)
        val mid = o.optString("mid", "")
        // MID LOCK — must match this phone
        if (mid.isBlank() || !mid.equals(machineId(ctx), ignoreCase = true)) return null

        val exp = o.optLong("exp", 0L)
        val iat = o.optLong("iat", 0L)
        // Both the span rule and the expiry test are decided in AccessWindow, and both must pass.
        if (!AccessWindow.licenseSpanOk(iat, exp)) return null

        val now = System.currentTimeMillis()
        if (!AccessWindow.licenseActive(now, exp)) return null

        // A signed token with no tier, or a blank one, grants "pro".
        return o.optString("tier", "pro").ifBlank { "pro" }
    }

    /** Raw 32-byte Ed25519 key taken from the end of the bundled PEM's DER body. */
    private fun loadPublicKey(ctx: Context): ByteArray? {
        // Strips the PEM armor and all whitespace, base64-decodes the DER, and keeps the last 32
        // bytes. For an Ed25519 SubjectPublicKeyInfo, which is 44 bytes, these are the raw key.
        val pem = ctx.assets.open(PUB_ASSET).use { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
        }
        val body = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        // The standard alphabet is used here, unlike the URL-safe decoding of the JWT parts.
        val der = Base64.decode(body, Base64.DEFAULT)
        return if (der.size >= 32) der.copyOfRange(der.size - 32, der.size) else null
    }

    // ─────────────── VIP PERKS LIST (ALL PRO FEATURES) ───────────────
    val VIP_PERKS = listOf(
        VipPerk(
            "موتور دانلود توربو ۸ کاناله (Mini-IDM)",
            "Turbo 8-Thread Multi-Chunk Download Engine",
            "دانلود فایل‌ها با حداکثر پهنای باند خط اینترنت تا ۳ برابر سریع‌تر با قطعه‌بندی هوشمند و بدون افت سرعت.",
            "Multi-segment threaded downloading maximizing your line bandwidth up to 3x faster with instant chunk assembly.",
            "🚀"
        ),
        VipPerk(
            "کیفیت ۳۲۰kbps صوتی و ۱۰۸۰p ویدیو",
            "320kbps High-Bitrate Audio & 1080p Video",
            "دانلود بدون افت کیفیت موزیک‌های ۳۲۰ کیلوبیت و ویدیوهای فول اچ‌دی یوتیوب و سایت‌های معتبر موزیک.",
            "Lossless crystal-clear 320kbps audio rips and pristine 1080p/720p Full HD video grabs.",
            "🎵"
        ),
        VipPerk(
            "جستجوی جامع ترانه، خواننده و متن آهنگ (Lyrics)",
            "Universal Song, Artist & Lyric Finder",
            "جستجو در تمامی سایت‌های موزیک ایرانی (رادیوجوان، گنجا، پاپ‌موزیک و...) و یوتیوب حتی با یک خط از متن ترانه!",
            "Search top Iranian music archives and YouTube by song title, singer, or even a snippet of song lyrics.",
            "🔍"
        ),
        VipPerk(
            "مدیریت صف دانلود نامحدود (Queue Manager)",
            "Unlimited Download Queue Manager",
            "امکان افزودن ۵۰+ آهنگ و ویدیو به صف با توقف، ادامه و دانلود خودکار پشت سر هم در پس‌زمینه.",
            "Queue 50+ tracks and videos with full pause/resume capabilities and background sequential processing.",
            "📥"
        ),
        VipPerk(
            "افزودن وب‌سایت و سورس اختصاصی دلخواه (Custom Source Indexer)",
            "Add Unlimited Custom Media Web Sources & APIs",
            "امکان افزودن هر وب‌سایت موزیک، سرور شخصی یا آرشیو آنلاین برای جستجو و دانلود خودکار در موتور هوشمند مدیا.",
            "Integrate your own favorite music portals, private cloud endpoints, and custom indexers into the global search hub.",
            "⭐"
        ),
        VipPerk(
            "سرورهای گیمینگ اختصاصی (پینگ زیر ۵۰ms)",
            "Dedicated Gaming Backbone (Sub-50ms Ping)",
            "مسیریابی مستقیم استانبول و دبی با جیتر کمتر از ۲ms و پشتیبانی کامل پورت‌های UDP برای بازی‌های آنلاین.",
            "Direct-peered Istanbul & Dubai routes with <2ms jitter and open UDP Full-Cone for smooth online gameplay.",
            "🎮"
        ),
        VipPerk(
            "سرورهای دانلود ۱۰ گیگابیت بدون محدودیت",
            "Uncapped 10G Download Pipe Backbone",
            "اتصال به ستون فقرات دیتاسنترهای هتزنر و لیزوب برای استریم 4K/8K و دانلودهای حجیم بدون تروتل.",
            "Hetzner & Leaseweb 10Gbps unthrottled pipes for ultra-fast multi-gigabyte downloading and 4K streaming.",
            "⚡"
        ),
        VipPerk(
            "سپر ضد قطعی و فیلترینگ شدید (Emergency Shield)",
            "Anti-Blackout Resilient Emergency Shield",
            "تکنولوژی مسیریابی ایزوله ابری برای عبور از فیلترینگ و حفظ اتصال حتی در زمان شبکه ملی.",
            "Cloud-isolated routing designed to stay connected even during severe filtering or national intranet lockouts.",
            "🛡️"
        ),
        VipPerk(
            "چت و پشتیبانی مستقیم با الکس (Alex)",
            "Direct VIP Chat & Priority Agent Support",
            "ارسال پیام و نوتیفیکیشن فوری به گوشی اختصاصی الکس و دسترسی به قابلیت‌های جدید در آپدیت‌ها.",
            "Instant push notification relay to Agent Alex's device with direct 1-on-1 priority support.",
            "👑"
        ),
        VipPerk(
            "سورپرایزهای هیجان‌انگیز در هر آپدیت!",
            "Exciting Surprises in Every Upcoming Update!",
            "در تمامی نسخه‌های آینده، ابزارها و قابلیت‌های شگفت‌انگیز جدید منحصراً برای اعضای VIP اضافه خواهد شد.",
            "Continuous feature drops and exclusive premium tools arriving in every future version exclusively for VIPs.",
            "🎁"
        ),
        VipPerk(
            "جهان چارت‌ها بدون سقف (Shazam/Spotify/Deezer/Apple/Global)",
            "Unlimited Charts Universe (Shazam · Spotify · Deezer · Apple · Global)",
            "پخش و دانلود نامحدود از چارت فارسی و خارجی + ژانر ریمیکس/DJ. پلن رایگان فقط ۳ پخش و ۳ دانلود در روز.",
            "Unlimited play & download from Persian & world charts incl. remix/DJ. Free plan is capped at 3 plays + 3 downloads/day.",
            "📈"
        ),
        VipPerk(
            "اعلان حرفه‌ای خبر مهم و زلزله بالای ۵ ریشتر",
            "Pro Alerts — Breaking News & Quakes ≥ 5.0",
            "نوتیفیکیشن محلی برای اخبار مهم و زلزله‌های قوی — قابل تنظیم در تنظیمات اعلان.",
            "Local push-style alerts for important news and strong earthquakes — fully tunable in Alert Settings.",
            "🔔"
        ),
        VipPerk(
            "همه ۲۵ تم سایبرپانک (فری فقط ۵ تم)",
            "All 25 Cyber Themes (Free = 5 skins)",
            "پلن رایگان ۵ تم پایه دارد؛ بقیه تم‌های نئون و روز فقط برای Pro باز می‌شوند — بدون قفل کردن کل تجربه.",
            "Free keeps 5 core skins; unlock the full neon/day catalog with Pro — premium feel without locking the whole app.",
            "🎨"
        ),
        VipPerk(
            "۲۰ سورس ایرانی + YouTube→MP3 هوشمند",
            "20 Iranian Portals + Smart YouTube→MP3 Fallback",
            "جستجو در آرشیوهای معروف ایرانی؛ اگر پیدا نشد از یوتیوب به MP3 برای پخش یا دانلود.",
            "Search major Iranian MP3 archives; if missing, resolve YouTube→MP3 for listen or download.",
            "🌐"
        ),
        VipPerk(
            "پخش زنده TV با موتور ExoPlayer HLS",
            "Live TV with ExoPlayer HLS Engine",
            "پخش پایدار شبکه‌های داخلی و ماهواره‌ای با retry خودکار — ماهواره فقط VIP.",
            "Stable domestic & satellite live TV with auto-retry — satellite packs are VIP.",
            "📺"
        )
    )
}
