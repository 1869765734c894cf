package com.telnefen.vpnpro

/**
 * One colour theme. The field order is the order ThemeManager passes them positionally.
 */
data class VpnTheme(
    val id: String,
    val name: String,
    val isNight: Boolean,
    val primaryColor: Int,
    val accentColor: Int,
    val bgColor: Int,
    val cardBgColor: Int,
    val textColor: Int,
    val subTextColor: Int,
    val glowColor: Int
)
