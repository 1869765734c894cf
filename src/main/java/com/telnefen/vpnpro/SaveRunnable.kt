package com.telnefen.vpnpro

import kotlin.jvm.internal.Ref

/**
 * The flags arrive as mutable Ref holders, so saveUsageSettings sees their state when run, while dayGb
 * and waStatus stay fixed at construction.
 */
class SaveRunnable(
    private val activity: OwnerPromoteActivity,
    private val dayUnlim: Ref.BooleanRef,
    private val dayGb: String,
    private val monthUnlim: Ref.BooleanRef,
    private val notifyEnabled: Ref.BooleanRef,
    private val monthPaused: Ref.BooleanRef,
    private val extraEnabled: Ref.BooleanRef,
    private val waStatus: String,
    private val items: ArrayList<*>,
    private val isEn: Boolean
) : Runnable {
    override fun run() {
        activity.saveUsageSettings(
            dayUnlim,
            dayGb,
            monthUnlim,
            notifyEnabled,
            monthPaused,
            extraEnabled,
            waStatus,
            items,
            isEn
        )
    }
}
