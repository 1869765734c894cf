/*
 * Describes one feed source by id, two names, its RSS URL and a category.
 */
package com.telnefen.vpnpro

data class FeedSource(val id: String, val nameFa: String, val nameEn: String, val rssUrl: String, val category: String)
