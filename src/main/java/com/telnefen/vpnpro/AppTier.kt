package com.telnefen.vpnpro

/** App subscription tiers. */
enum class AppTier {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    FREE,
    PREMIUM,
    VIP,
    SVIP,
    UVIP,
    OWNER
}
