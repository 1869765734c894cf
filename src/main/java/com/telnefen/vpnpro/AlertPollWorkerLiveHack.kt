/*
 * Wraps NewsHubEngine.liveHack as a Context-to-NewsItem-list function, always passing 8 as second
 * argument.
 */
package com.telnefen.vpnpro

/** پالس هک */
internal object AlertPollWorkerLiveHack : kotlin.jvm.functions.Function1<android.content.Context, List<NewsItem>> {
    override fun invoke(it: android.content.Context): List<NewsItem> = NewsHubEngine.liveHack(it, 8)
}
