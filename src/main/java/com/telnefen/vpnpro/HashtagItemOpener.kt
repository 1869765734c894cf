/*
 * Callable that opens the item's link through DiscoverHubActivity, and does nothing when the link
 * is blank.
 */
package com.telnefen.vpnpro

class HashtagItemOpener(private val item: FeedItem, private val activity: DiscoverHubActivity) : () -> Unit {
    override fun invoke() {
        if (item.link.isNotBlank()) activity.openUrl(item.link)
    }
}
