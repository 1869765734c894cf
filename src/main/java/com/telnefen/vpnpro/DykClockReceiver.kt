/*
 * Handles three alarm actions by calling DykClock.postSlot with a slot name and number on a
 * background thread. goAsync keeps the broadcast open until that thread ends, and the finally
 * block reschedules all slots whatever happened.
 */
package com.telnefen.vpnpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DykClockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val ctx = context.applicationContext
        val pending = goAsync()
        val action = intent?.action
        Thread {
            try {
                when (action) {
                    "com.telnefen.vpnpro.DYK_MORNING" -> DykClock.postSlot(ctx, "morning", 5311)
                    "com.telnefen.vpnpro.DYK_NOON" -> DykClock.postSlot(ctx, "noon", 5312)
                    "com.telnefen.vpnpro.DYK_NIGHT" -> DykClock.postSlot(ctx, "night", 5313)
                }
            } finally {
                // Runs even when postSlot throws or the action is unknown, so rescheduling is
                // never skipped; finish comes last so the broadcast is released only after this
                // work ends.
                DykClock.rescheduleAll(ctx)
                pending.finish()
            }
        }.start()
    }
}
