/*
 * Selects a play method: stores key in activePlayMethod and in the charts_hub preferences under
 * shazam_method, written asynchronously by apply. It then rebuilds the method chips and toasts the
 * chosen label.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.widget.Toast

internal class MethodChipAction(
    private val activity: ChartsHubActivity,
    private val key: String,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        activity.activePlayMethod = key
        activity.getSharedPreferences("charts_hub", Context.MODE_PRIVATE)
            .edit()
            .putString("shazam_method", key)
            .apply()
        activity.buildMethodChips()
        Toast.makeText(
            activity,
            if (activity.isEn) "Play method: $label" else "روش پخش: $label",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
