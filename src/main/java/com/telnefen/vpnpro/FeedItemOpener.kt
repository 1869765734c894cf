/*
 * Callable that opens the item's link through DiscoverHubActivity.openUrl, or toasts "No link"
 * when the link is blank.
 */
package com.telnefen.vpnpro

import android.widget.Toast

class FeedItemOpener(private val item: FeedItem, private val activity: DiscoverHubActivity) : () -> Unit {
    override fun invoke() {
        if (item.link.isNotBlank()) activity.openUrl(item.link)
        else Toast.makeText(activity, "No link", Toast.LENGTH_SHORT).show()
    }
}
