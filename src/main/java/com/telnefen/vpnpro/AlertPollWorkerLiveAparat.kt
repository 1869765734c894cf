/*
 * Wraps NewsHubEngine.liveAparat as a Context-to-NewsItem-list function, always passing 8 as
 * second argument.
 */
package com.telnefen.vpnpro

/** پالس آپارات */
internal object AlertPollWorkerLiveAparat : kotlin.jvm.functions.Function1<android.content.Context, List<NewsItem>> {
    override fun invoke(it: android.content.Context): List<NewsItem> = NewsHubEngine.liveAparat(it, 8)
}
