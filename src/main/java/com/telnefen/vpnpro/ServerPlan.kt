package com.telnefen.vpnpro

import android.content.Context
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The app's plan server: the 30-day / volume plan, its V2Ray link, the phone sign-up and sign-in,
 * the ID check and claim, and the friends book. Calls go out with the site session (SiteAccount's
 * token) and keep any sn_session the server sets. Each call gives (HTTP status, JSON body); status 0
 * means the network failed. The plan state is kept in private prefs by refresh, so the getters, which
 * the 1 s ticks read, never touch the network.
 */
object ServerPlan {
    private const val PREF = "nerd_v_server_plan_v1"
    private const val BASE = "https://config-host.example"
    /** A server-given V2Ray link is fetched again after a day. */
    private const val V2RAY_TTL_MS = 86_400_000L

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Blocking: reads the plan (and the e-mail verified flag) from the server into prefs. */
    fun refresh(ctx: Context) {
        val (code, res) = call(ctx, "GET", "/api/plan", null)
        // A network failure keeps the last known state; any other refusal means no plan.
        if (code == 0) return
        val plan = if (code in 200..299) res else null
        prefs(ctx).edit()
            .putBoolean("active", plan?.optBoolean("plan_active", false) == true)
            .putLong("until_ms", (plan?.optLong("plan_until", 0L) ?: 0L) * 1000L)
            .putString("mode", plan?.optString("plan_mode", "") ?: "")
            .putLong("quota", plan?.optLong("limit_bytes", 0L) ?: 0L)
            .putLong("used", plan?.optLong("used_bytes", 0L) ?: 0L)
            .putBoolean("id_unlock", plan?.optBoolean("id_unlock", false) == true)
            .apply()
        val un = plan?.optString("username").orEmpty()
        if (plan != null && un.isNotBlank()) {
            UserProfileStore.applyServerAccount(ctx, un, plan.optString("email"), plan.optBoolean("verified", false))
        }
    }

    fun active(ctx: Context): Boolean = prefs(ctx).getBoolean("active", false)

    fun untilMs(ctx: Context): Long = prefs(ctx).getLong("until_ms", 0L)

    fun mode(ctx: Context): String = prefs(ctx).getString("mode", "") ?: ""

    fun quotaBytes(ctx: Context): Long = prefs(ctx).getLong("quota", 0L)

    fun usedBytes(ctx: Context): Long = prefs(ctx).getLong("used", 0L)

    fun idUnlocked(ctx: Context): Boolean = prefs(ctx).getBoolean("id_unlock", false)

    fun v2rayStale(ctx: Context): Boolean =
        System.currentTimeMillis() - prefs(ctx).getLong("v2ray_at", 0L) > V2RAY_TTL_MS

    fun v2rayNote(ctx: Context): String = prefs(ctx).getString("v2ray_note", "") ?: ""

    /** Blocking: fetches the plan's subscription and keeps the first link the config store takes. */
    fun fetchV2ray(ctx: Context): Boolean {
        val (code, text) = exchange(ctx, "GET", "/api/plan/v2ray", null)
        val note = when {
            code == 0 -> "network error"
            code !in 200..299 -> detailOf(text).ifBlank { "HTTP $code" }
            else -> ""
        }
        val ok = note.isEmpty() && V2RayShare.subscriptionLinks(text).any { V2RayConfigStore.saveFromServer(ctx, it) }
        val edit = prefs(ctx).edit().putString("v2ray_note", if (ok) "" else note.ifBlank { "no usable link" })
        if (ok) edit.putLong("v2ray_at", System.currentTimeMillis())
        edit.apply()
        return ok
    }

    /** The friends book: action is list, read, invite or send. */
    fun friends(ctx: Context, action: String, body: JSONObject): Pair<Int, JSONObject?> =
        call(ctx, "POST", "/api/friends/$action", body)

    fun claimId(ctx: Context, want: String, dryRun: Boolean): Pair<Int, JSONObject?> =
        call(ctx, "POST", "/api/id/claim", JSONObject().put("username", want).put("dry_run", dryRun))

    fun checkId(ctx: Context, name: String): Pair<Int, JSONObject?> =
        call(ctx, "GET", "/api/id/check?name=" + URLEncoder.encode(name, "UTF-8"), null)

    fun loginPhone(ctx: Context, ident: String, pass: String): Pair<Int, JSONObject?> =
        call(ctx, "POST", "/api/login", JSONObject().put("email_or_username", ident).put("password", pass))

    fun registerPhone(ctx: Context, un: String, email: String, pass: String): Pair<Int, JSONObject?> =
        call(ctx, "POST", "/api/register", JSONObject().put("username", un).put("email", email).put("password", pass))

    private fun call(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject?> {
        val (code, text) = exchange(ctx, method, path, body)
        return code to try { if (text.isBlank()) null else JSONObject(text) } catch (_: Exception) { null }
    }

    private fun detailOf(text: String): String =
        try { JSONObject(text).optString("detail") } catch (_: Exception) { "" }

    private fun exchange(ctx: Context, method: String, path: String, body: JSONObject?): Pair<Int, String> {
        return try {
            val conn = URL(BASE + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 12000
            conn.readTimeout = 20000
            conn.setRequestProperty("Accept", "application/json")
            val token = SiteAccount.token(ctx)
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = conn.responseCode
            SiteAccount.captureSetCookie(ctx, conn.getHeaderField("Set-Cookie"))
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: ""
            conn.disconnect()
            code to text
        } catch (_: Exception) {
            0 to ""
        }
    }
}
