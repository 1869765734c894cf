package com.telnefen.vpnpro

/** کلید امضای ترند برای حذف تکراری: عنوان|خواننده */
internal object AlertPollWorkerTrendSig : kotlin.jvm.functions.Function1<ChartTrack, CharSequence> {
    /**
     * Tracks with identical title and artist produce the same key, for example "Song|Singer".
     */
    override fun invoke(it: ChartTrack): CharSequence = it.title + "|" + it.artist
}
