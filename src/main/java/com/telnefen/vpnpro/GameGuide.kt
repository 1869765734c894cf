/*
 * Value type that pairs a guide's id, platform and tags with titles and step lists.
 */
package com.telnefen.vpnpro

data class GameGuide(val id: String, val titleFa: String, val titleEn: String, val platform: String, val tags: String, val stepsFa: List<String>, val stepsEn: List<String>)
