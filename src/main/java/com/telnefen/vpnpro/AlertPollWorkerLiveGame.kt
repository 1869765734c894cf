/*
 * Wraps NewsHubEngine.liveGame as a Context-to-NewsItem-list function, always passing 8 as second
 * argument.
 */
package com.telnefen.vpnpro

/** پالس بازی */
internal object AlertPollWorkerLiveGame : kotlin.jvm.functions.Function1<android.content.Context, List<NewsItem>> {
    override fun invoke(it: android.content.Context): List<NewsItem> = NewsHubEngine.liveGame(it, 8)
}
