/*
 * Holds one chat message; honor, level and agentId have defaults when omitted.
 */
package com.telnefen.vpnpro

data class AgentChatLine(
    val id: String,
    val nick: String,
    val text: String,
    val time: Long,
    val fromMember: Boolean,
    val honor: String = "",
    val level: Int = 1,
    val agentId: String = "",
)
