/*
 * Receives an email and builds an English or Persian question about letting it take any ID. It
 * passes that question to CoinWalletHub.confirm with an EnableIdPost carrying the email.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class EnableIdPrompt(
    private val act: Activity,
    private val isEn: Boolean
) : (String) -> Unit {
    override fun invoke(email: String) {
        CoinWalletHub.confirm(act, isEn,
            if (isEn) "Let $email take any ID (1 character, reserved, original)?"
            else "$email هر آیدی\u200cای بخواهد بتواند بسازد (۱ حرفی، رزرو، اوریجینال)؟",
            EnableIdPost(act, isEn, email))
    }
}
