/*
 * Shows media search results on the UI thread. It fills the adapter, sizes the list for the result
 * count, and writes a status line with that count, the query and the search quota.
 */
package com.telnefen.vpnpro

class SearchResultsCallback(private val activity: MainActivity, private val q: String) :
    (List<MediaItem>) -> Unit {
    override fun invoke(res: List<MediaItem>) {
        activity.runOnUiThread {
            activity.mediaAdapter.updateData(res)
            activity.expandMediaResultsHeight(res.size)
            val quota = YtSearchQuotaStore.statusLine(activity, LanguageManager.isEnglish(activity))
            activity.tvSearchStatus.text =
                "یافت\u200cشده (${res.size} نتیجه برای \"$q\") · " + quota
        }
    }
}
