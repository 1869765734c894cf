/*
 * Wraps NewsHubEngine.liveScience as a Context-to-NewsItem-list function, always passing 8 as
 * second argument.
 */
package com.telnefen.vpnpro

/** پالس علم */
internal object AlertPollWorkerLiveScience : kotlin.jvm.functions.Function1<android.content.Context, List<NewsItem>> {
    override fun invoke(it: android.content.Context): List<NewsItem> = NewsHubEngine.liveScience(it, 8)
}
