/*
 * Records one named check: whether it passed, its detail, and an optional heal flag with its note.
 */
package com.telnefen.vpnpro

data class EngineCheck(
    val name: String,
    val passed: Boolean,
    val detail: String,
    val healed: Boolean = false,
    val healNote: String = ""
)
