package com.telnefen.vpnpro

import kotlin.collections.emptyList

/**
 * Tone entry; an empty seq and -1 index are the unset defaults.
 */
data class AppTone(
    val id: String,
    val titleEn: String,
    val titleFa: String,
    val seq: List<Pair<Int, Int>> = emptyList(),
    /** -1 when no system notification index is set. */
    val systemNotifIndex: Int = -1
)
