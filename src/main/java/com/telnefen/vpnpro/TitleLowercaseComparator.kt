/*
 * Orders items by title without regard to case, lowercasing both titles under a fixed US locale
 * before comparing them.
 */
package com.telnefen.vpnpro

import java.util.Comparator
import java.util.Locale

private class TitleLowercaseComparator : Comparator<PlayableItem> {
    override fun compare(a: PlayableItem, b: PlayableItem): Int {
        return compareValues(a.title.lowercase(Locale.US), b.title.lowercase(Locale.US))
    }
}
