package com.telnefen.vpnpro

/**
 * One documented console command: the command as listed, a copyable example, and its title and
 * description in Farsi and English.
 */
data class CmdDoc(
    val cmd: String,
    val example: String,
    val titleFa: String,
    val titleEn: String,
    val descFa: String,
    val descEn: String
)
