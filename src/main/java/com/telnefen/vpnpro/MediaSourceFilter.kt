package com.telnefen.vpnpro

/**
 * Each value carries its Persian label in a comment.
 */
enum class MediaSourceFilter {
    ALL,                 // همه
    IRANIAN_SITES,       // سایت‌های ایرانی
    YOUTUBE,             // YouTube
    VIP_CUSTOM           // ارائه‌دهندگان سفارشی VIP
}
