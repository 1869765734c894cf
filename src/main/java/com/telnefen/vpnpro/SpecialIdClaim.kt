/*
 * Claims a wanted ID on a background thread and saves the ID the server assigns through
 * UserProfileStore. It then shows the result as a long toast on the UI thread.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.widget.Toast

/** Claims a special ID for self. */
internal class SpecialIdClaim(
    private val act: Activity,
    private val want: String,
    private val viaPhone: Boolean,
    private val isEn: Boolean
) : () -> Unit {
    override fun invoke() {
        Thread {
            val (code, res) = CoinWalletHub.claimSpecial(act, want, viaPhone, false)
            // Success needs both a 2xx code and ok set to true in the body, so a null body counts
            // as failure.
            val ok = code in 200..299 && (res?.optBoolean("ok") == true)
            val detail = res?.optString("detail") ?: ""
            val assigned = res?.optString("username").orEmpty().ifBlank { want }
            if (ok) UserProfileStore.applyServerId(act, assigned)
            // Server detail text wins even on success, and the no-answer text appears only when
            // there is neither detail nor success.
            val msg = when {
                detail.isNotBlank() -> detail
                ok -> "@$assigned"
                else -> if (isEn) "Server did not answer" else "سرور جواب نداد"
            }
            act.runOnUiThread { Toast.makeText(act, msg, Toast.LENGTH_LONG).show() }
        }.start()
    }
}
