package com.telnefen.vpnpro

/** متن اعلان هشتگ — حداکثر ۹۰ کاراکتر از عنوان به ازای هر تگ */
internal object AlertPollWorkerHashtagBody : kotlin.jvm.functions.Function1<HashtagNewsFollow.TagHit, CharSequence> {
    override fun invoke(it: HashtagNewsFollow.TagHit): CharSequence {
        // For a tag "news", the line reads "• #news: " followed by at most 90 characters of the
        // title.
        return "• #" + it.tag + ": " + it.title.take(90)
    }
}
