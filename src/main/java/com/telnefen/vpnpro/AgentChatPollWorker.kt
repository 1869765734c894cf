/*
 * Polls AgentChatBus for incoming lines, notifies when any arrive, pulls MemberChatNotice, then
 * re-enqueues itself, forming a self-rescheduling chain of one-time requests under one unique work
 * name.
 */
package com.telnefen.vpnpro

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** پرسایی پس‌زمینه — اعلان اعضا و پیام‌های گفت‌وگو */
class AgentChatPollWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        return try {
            val lines = AgentChatBus.pollIncoming(applicationContext)
            if (lines.isNotEmpty()) AgentChatBus.notifyNew(applicationContext, lines)
            MemberChatNotice.pull(applicationContext)
            // Owners repoll after 90 seconds, everyone else after 180.
            schedule(applicationContext, if (AgentChatBus.isOwner(applicationContext)) 90L else 180L)
            Result.success()
        } catch (e: Exception) {
            // Any exception reschedules the poll at 240 seconds and also returns retry.
            schedule(applicationContext, 240L)
            Result.retry()
        }
    }

    companion object {
        private const val WORK = "nerd_v_agent_chat_poll"

        fun schedule(ctx: Context, delaySec: Long = 20L) {
            val req = OneTimeWorkRequest.Builder(AgentChatPollWorker::class.java)
                .setInitialDelay(delaySec.coerceAtLeast(15L), TimeUnit.SECONDS)
                .build()
            // REPLACE swaps any pending poll for this request, and delays under 15 seconds are
            // raised to 15.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, req)
        }
    }
}
