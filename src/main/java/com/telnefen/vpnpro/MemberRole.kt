package com.telnefen.vpnpro

/**
 * Member role — single source of truth.
 */
enum class MemberRole {
    /**
     * The shown code maps each constant explicitly and never uses ordinal order.
     */
    FREE,
    SUPPORTER,
    RESPECTIVE,
    OFFICER,
    ELDER,
    AGENT,
    ADMIN,
    PREMIUM
}
