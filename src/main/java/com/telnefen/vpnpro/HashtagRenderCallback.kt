/*
 * Callable that calls renderHashtags on DiscoverHubActivity each time it is invoked.
 */
package com.telnefen.vpnpro

class HashtagRenderCallback(private val activity: DiscoverHubActivity) : () -> Unit {
    override fun invoke() = activity.renderHashtags()
}
