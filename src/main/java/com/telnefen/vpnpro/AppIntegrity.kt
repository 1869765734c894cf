/*
 * Detects a changed signing certificate by comparing its SHA-256 fingerprint with the one saved on
 * first run. verifyOrRemember decides pass or fail. On failure, a caller can use
 * showTamperAndExit, which records a ban through LicenseStore and shows a blocking dialog whose
 * only button closes the app's task.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.security.MessageDigest

object AppIntegrity {
    private const val PREF = "nerd_v_integrity_v1"
    private const val KEY_FP = "signing_fp_sha256"

    private fun getPrefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Hashes the first signer's certificate bytes and Base64-encodes the digest without line
     * breaks; any error or missing signer yields null.
     */
    fun signingCertSha256(ctx: Context): String? {
        return try {
            val pm = ctx.packageManager
            @Suppress("DEPRECATION")
            val sigBytes: ByteArray? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    val signers = info.signingInfo?.apkContentsSigners
                    signers?.firstOrNull()?.toByteArray()
                } else {
                    val info = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    info.signatures?.firstOrNull()?.toByteArray()
                }
            if (sigBytes == null) return null
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(sigBytes)
            Base64.encodeToString(digest, Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * First run records fingerprint.
     * Later runs must match it.
     */
    fun verifyOrRemember(ctx: Context): Boolean {
        // If the fingerprint cannot be read, the check passes rather than fails.
        val now = signingCertSha256(ctx) ?: return true
        val saved = getPrefs(ctx).getString(KEY_FP, null)
        if (saved.isNullOrBlank()) {
            getPrefs(ctx).edit().putString(KEY_FP, now).apply()
            return true
        }
        return saved == now
    }

    fun showTamperAndExit(activity: Activity) {
        // Record a device ban before showing the dialog
        try { LicenseStore.banDevice(activity, "Tampering / resign / clone APK detected") } catch (_: Throwable) {}

        // The dialog is not cancelable, so back presses and outside taps cannot dismiss it;
        // finishAffinity ends this activity and those below it in the task.
        AlertDialog.Builder(activity)
            .setTitle("NERD_V")
            .setMessage("این نسخه دستکاری یا کپیِ غیرمجاز تشخیص داده شد.\nلطفاً فقط APK رسمی از ExampleDev را نصب کنید.")
            .setCancelable(false)
            .setPositiveButton("خروج") { _, _ ->
                activity.finishAffinity()
            }
            .show()
    }
}
