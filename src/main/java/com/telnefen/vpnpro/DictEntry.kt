package com.telnefen.vpnpro

/**
 * Only pos and example have defaults; the four text fields are required.
 */
data class DictEntry(
    val en: String,
    val fa: String,
    val enDef: String,
    val faDef: String,
    /** Part-of-speech tag, "n" by default. */
    val pos: String = "n",
    val example: String = "",
)
