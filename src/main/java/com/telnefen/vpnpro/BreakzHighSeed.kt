package com.telnefen.vpnpro

/** Page, stream and title of the Breakz High radio station. */
object BreakzHighSeed {
    /**
     * These are constants only, and nothing here checks that the URLs respond.
     */
    const val PAGE =
        "https://breakz-high.rautemusik.fm/?ref=radiobrowser-top100-djcharts"
    const val STREAM =
        "https://breakz-high.rautemusik.fm/stream"
    const val TITLE = "Breakz High"
}
