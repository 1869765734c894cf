/*
 * Keeps a site session in private SharedPreferences and sends JSON requests to a fixed base URL
 * through HttpURLConnection. Every public call goes through request, which attaches the saved
 * token as a Bearer header and the saved cookie as a Cookie header. It then stores any sn_session
 * value from the response's Set-Cookie as both the new cookie and the new token. Network errors,
 * bad JSON and empty bodies all come back as null.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object SiteAccount {
    private const val PREF = "slashnerd_site_v1"
    private const val BASE = "https://accounts.example"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Empty when nothing is saved, so callers test isBlank to tell signed-out from signed-in.
     */
    fun token(ctx: Context): String =
        prefs(ctx).getString("token", "") ?: ""

    fun saveToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString("token", token).apply()
    }

    /**
     * Pulls the sn_session value out of a raw Set-Cookie string, so "sn_session=abc; Path=/" gives
     * token "abc"; a null input, a missing name or a blank value leaves stored state untouched.
     */
    fun captureSetCookie(ctx: Context, setCookie: String?) {
        val raw = setCookie ?: return
        if (!raw.contains("sn_session=")) return
        val token = raw.substringAfter("sn_session=").substringBefore(";").trim()
        if (token.isBlank()) return
        prefs(ctx).edit()
            .putString("cookie", "sn_session=$token")
            .putString("token", token)
            .apply()
    }

    /**
     * Sends the saved token even when it is empty; request then leaves out the Authorization
     * header.
     */
    fun post(ctx: Context, path: String, body: JSONObject): JSONObject? =
        request(ctx, "POST", path, body, token(ctx))

    /**
     * Returns null without any network call when signed out.
     */
    fun get(ctx: Context, path: String): JSONObject? {
        val t = token(ctx)
        if (t.isBlank()) return null
        return request(ctx, "GET", path, null, t)
    }

    /**
     * An empty bearer means no Authorization header, but a saved cookie is still sent.
     */
    fun getPublic(ctx: Context, path: String): JSONObject? =
        request(ctx, "GET", path, null, "")

    fun fetchMe(ctx: Context): JSONObject? {
        val t = token(ctx)
        if (t.isBlank()) return null
        return request(ctx, "GET", "/api/me", null, t)
    }

    fun login(ctx: Context, user: String, pass: String): JSONObject? {
        val body = JSONObject().apply {
            put("email_or_username", user.trim())
            put("password", pass)
        }
        // The session comes from the Set-Cookie header, which request captures before the body is
        // read.
        // کوکی sn_session از Set-Cookie ذخیره می‌شود (نه از JSON)
        return request(ctx, "POST", "/api/login", body, "")
    }

    private fun request(
        ctx: Context,
        method: String,
        path: String,
        body: JSONObject?,
        bearer: String,
    ): JSONObject? {
        return try {
            val conn = URL(BASE + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Both times are in milliseconds: 12 s to connect and 20 s per read.
            conn.connectTimeout = 12000
            conn.readTimeout = 20000
            conn.setRequestProperty("Accept", "application/json")
            if (bearer.isNotBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $bearer")
            }
            val cookie = prefs(ctx).getString("cookie", "") ?: ""
            if (cookie.isNotBlank()) {
                conn.setRequestProperty("Cookie", cookie)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading the
                // response first sends the request without it.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                    w.write(body.toString())
                }
            }
            val code = conn.responseCode
            val setCookie = conn.getHeaderField("Set-Cookie") ?: ""
            // Runs for error and success codes alike, so any call can replace the stored session.
            if (setCookie.contains("sn_session=")) {
                val token = setCookie.substringAfter("sn_session=").substringBefore(";")
                prefs(ctx).edit()
                    .putString("cookie", "sn_session=$token")
                    .putString("token", token)
                    .apply()
            }
            // Non-2xx bodies come from errorStream, which can be null and then gives empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let {
                InputStreamReader(it, Charsets.UTF_8).buffered().readText()
            } ?: ""
            conn.disconnect()
            // Non-JSON text makes JSONObject throw, and the catch below turns that into null, the
            // same as a network failure.
            if (text.isBlank()) null else JSONObject(text)
        } catch (e: Exception) {
            null
        }
    }
}
