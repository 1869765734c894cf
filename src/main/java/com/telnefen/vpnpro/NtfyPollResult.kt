/*
 * Pairs a poll's success flag with the messages it returned.
 */
package com.telnefen.vpnpro

data class NtfyPollResult(
    val ok: Boolean,
    val messages: List<NtfyMessage>
)
