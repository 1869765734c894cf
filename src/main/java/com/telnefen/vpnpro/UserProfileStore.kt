/*
 * Keeps the member's account data in shared preferences and the avatar as a PNG in app-private
 * storage. Server replies come in through applyServerAccount and applyServerId, and the getters
 * read the same keys back, so an empty id means no account. renameOnServer checks a wanted id
 * locally, then claims it on the server and stores only the name the server confirms. Saving,
 * loading and clearing the avatar all use one fixed file name.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * The member's own profile: id, e-mail and avatar, in the chat profile preferences that
 * VipChatActivity reads too. Ids are given out by the account server.
 */
object UserProfileStore {
    private const val KEY_EMAIL = "chat_email"
    private const val KEY_VERIFIED = "email_verified"
    private const val KEY_VIP_APPROVED = "vip_approved"
    private const val AVATAR_FILE = "user_avatar.png"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(VipChatActivity.PREF_CHAT, Context.MODE_PRIVATE)

    fun getUserId(ctx: Context): String = prefs(ctx).getString(VipChatActivity.KEY_USERNAME, "") ?: ""

    fun getUserEmail(ctx: Context): String = prefs(ctx).getString(KEY_EMAIL, "") ?: ""

    fun publicHandle(ctx: Context): String = getUserId(ctx)

    fun isEmailVerified(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_VERIFIED, false)

    fun isRegistered(ctx: Context): Boolean = getUserId(ctx).isNotBlank()

    /** Set only by a grant the server stores; nothing on the device writes it. */
    fun isVipApproved(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_VIP_APPROVED, false)

    fun idUnlocked(ctx: Context): Boolean = ServerPlan.idUnlocked(ctx)

    fun ownerSeat(ctx: Context): Boolean = AgentChatBus.isOwner(ctx)

    fun isValidUserId(s: String): Boolean {
        val id = s.trim().removePrefix("@")
        return id.length in 4..32 && id.none { it.isWhitespace() || it == '@' }
    }

    fun isValidEmail(s: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches()

    /**
     * A null email is stored as an empty string; apply() updates the in-memory preferences at once
     * and writes them to disk later.
     */
    fun applyServerAccount(ctx: Context, username: String, email: String?, verified: Boolean) {
        prefs(ctx).edit()
            .putString(VipChatActivity.KEY_USERNAME, username.trim().removePrefix("@"))
            .putString(KEY_EMAIL, email?.trim().orEmpty())
            .putBoolean(KEY_VERIFIED, verified)
            .apply()
    }

    fun applyServerId(ctx: Context, id: String) {
        prefs(ctx).edit().putString(VipChatActivity.KEY_USERNAME, id.trim().removePrefix("@")).apply()
    }

    fun renameUserId(ctx: Context, id: String): Boolean = renameOnServer(ctx, id).first

    /** Claims [id] on the account server and keeps it on success; runs on the caller's thread. */
    fun renameOnServer(ctx: Context, id: String): Pair<Boolean, String> {
        // The local checks run first, so an id that is malformed, not claimable or held never
        // reaches the network.
        val want = id.trim().removePrefix("@")
        if (!isValidUserId(want) || !ReservedUsernames.canClaim(ctx, want) || ReservedHolds.contains(ctx, want)) {
            return false to if (LanguageManager.isEnglish(ctx)) "This ID can't be used" else "این شناسه قابل استفاده نیست"
        }
        val (code, res) = ServerPlan.claimId(ctx, want, false)
        // Success needs both a 2xx code and ok true in the JSON; a null body counts as failure.
        val ok = code in 200..299 && res?.optBoolean("ok") == true
        // The name the server returns wins over the requested one, which is used only when that
        // name is blank.
        if (ok) applyServerId(ctx, res?.optString("username").orEmpty().ifBlank { want })
        return ok to (res?.optString("detail") ?: "")
    }

    fun saveUserAvatar(ctx: Context, uri: Uri): Boolean = try {
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (bmp == null) false else {
            val side = 256
            // Width becomes 256 and height keeps the aspect ratio, so 1024x768 gives 256x192;
            // maxOf(1, …) keeps a zero width from dividing by zero. The method's result is what
            // compress returns.
            val scaled = Bitmap.createScaledBitmap(bmp, side, side * bmp.height / maxOf(1, bmp.width), true)
            File(ctx.filesDir, AVATAR_FILE).outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    } catch (e: Exception) {
        false
    }

    fun getUserAvatarBitmap(ctx: Context): Bitmap? =
        File(ctx.filesDir, AVATAR_FILE).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    fun clearCustomAvatar(ctx: Context) {
        File(ctx.filesDir, AVATAR_FILE).delete()
    }
}
