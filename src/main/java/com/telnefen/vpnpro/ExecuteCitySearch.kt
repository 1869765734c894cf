/*
 * Runs a city search and posts its outcome to TerminalEngine.mainHandler. On the handler, the
 * first hit is stored as the app city, digests are rescheduled, and the label is printed.
 */
package com.telnefen.vpnpro

import android.content.Context

internal class ExecuteCitySearch(
    private val q: String,
    private val callback: TerminalEngine.TerminalOutputCallback,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        val hits = AppCityStore.searchCities(q)
        TerminalEngine.mainHandler.post {
            // Only the first hit is used. An empty list gives the no-match line and changes
            // nothing.
            val c = hits.firstOrNull()
            if (c == null) callback.onOutput("No city match for: $q")
            else {
                AppCityStore.setCity(ctx, c)
                IranDigestScheduler.rescheduleAll(ctx)
                callback.onOutput("City set: ${c.label}")
            }
        }
    }
}
