/*
 * Receives the result of URL resolution for one item and starts playback in the player activity.
 * If the resolved URL is blank, it falls back to the item's own stream URL.
 */
package com.telnefen.vpnpro

private class PlayMediaCallback(
    private val activity: UniversalPlayerActivity,
    private val item: PlayableItem
) : (String, List<String>) -> Unit {
    override fun invoke(resolvedUrl: String, alternativeUrls: List<String>) {
        val playable = resolvedUrl.ifBlank { item.streamUrl }
        activity.playMedia(
            playable,
            item.title,
            item.isVideo,
            alternativeUrls,
            false,
            "domestic"
        )
    }
}
