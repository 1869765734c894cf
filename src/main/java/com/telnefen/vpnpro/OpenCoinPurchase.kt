/*
 * A no-argument action that calls LicenseStore.openWhatsApp with a fixed coin-purchase message, in
 * English or Persian depending on isEn.
 */
package com.telnefen.vpnpro

import android.app.Activity

internal class OpenCoinPurchase(
    private val act: Activity,
    private val isEn: Boolean,
) : () -> Unit {
    override fun invoke() {
        LicenseStore.openWhatsApp(
            act,
            if (isEn) "I want to buy coins." else "سلام، سکه می‌خواهم.",
        )
    }
}
