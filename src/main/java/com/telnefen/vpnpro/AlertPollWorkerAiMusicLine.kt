package com.telnefen.vpnpro

/** خط آهنگ برای اعلان هفتگی موسیقی */
internal object AlertPollWorkerAiMusicLine : kotlin.jvm.functions.Function1<ChartTrack, CharSequence> {
    override fun invoke(it: ChartTrack): CharSequence {
        // A track titled "X" by "Y" becomes the line "• X — Y".
        return "• " + it.title + " — " + it.artist
    }
}
