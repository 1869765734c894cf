/*
 * Wraps NewsHubEngine.liveConsole as a Context-to-NewsItem-list function, always passing 6 as
 * second argument.
 */
package com.telnefen.vpnpro

/** پالس کنسول */
internal object AlertPollWorkerLiveConsole : kotlin.jvm.functions.Function1<android.content.Context, List<NewsItem>> {
    override fun invoke(it: android.content.Context): List<NewsItem> = NewsHubEngine.liveConsole(it, 6)
}
