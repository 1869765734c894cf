/*
 * Wires the shared bottom navigation bar of any activity that includes it and routes taps to the
 * right screen. bind sets labels, attaches click and long-click listeners, then calls highlight
 * and finally NowPlayingMiniBar.attach. VPN, Search, Downloads and VIP taps go through goMain,
 * which either switches tabs inside MainActivity or restarts it with EXTRA_OPEN_TAB. Charts,
 * player, chat and settings are opened as separate activities instead. The TAB_ constants are
 * shared between goMain and highlight, so the ids 10 to 12 serve only for highlighting.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object BottomNavHelper {

    const val TAB_VPN = 0
    const val TAB_SEARCH = 1
    const val TAB_DOWNLOADS = 2
    const val TAB_VIP = 3
    const val TAB_CHARTS = 10
    const val TAB_PLAYER = 11
    const val TAB_CHAT = 12

    const val EXTRA_OPEN_TAB = "extra_open_tab"

    /**
     * Returns at once when the layout has no bottomNavBar, so no listeners and no mini bar are set
     * up. Each item is looked up as nullable, so a layout missing an item simply skips it.
     */
    fun bind(activity: Activity, activeTab: Int) {
        val nav = activity.findViewById<View?>(R.id.bottomNavBar) ?: return
        nav.visibility = View.VISIBLE
        // Labels are set in code on every bind, overriding whatever the layout holds.
        activity.findViewById<TextView?>(R.id.tvNavCharts)?.text = "Trend"
        activity.findViewById<TextView?>(R.id.tvNavDownloads)?.text = "Downloads"
        // The charts icon is a TextView showing a text glyph, not an ImageView, so highlight does
        // not tint it.
        activity.findViewById<TextView?>(R.id.ivNavCharts)?.text = "\uD83C\uDFC6"

        activity.findViewById<LinearLayout?>(R.id.navItemVpn)?.setOnClickListener { goMain(activity, TAB_VPN) }
        activity.findViewById<LinearLayout?>(R.id.navItemSearch)?.setOnClickListener { goMain(activity, TAB_SEARCH) }
        // Long-press Search opens the player.
        activity.findViewById<LinearLayout?>(R.id.navItemSearch)?.setOnLongClickListener {
            openPlayer(activity); true
        }
        // Charts opens the charts hub.
        activity.findViewById<LinearLayout?>(R.id.navItemCharts)?.setOnClickListener { openCharts(activity) }
        activity.findViewById<LinearLayout?>(R.id.navItemDownloads)?.setOnClickListener { goMain(activity, TAB_DOWNLOADS) }
        // Member chat; nothing happens when it is already open.
        activity.findViewById<LinearLayout?>(R.id.navItemChat)?.setOnClickListener {
            if (activity !is MemberChatActivity) {
                activity.startActivity(
                    Intent(activity, MemberChatActivity::class.java)
                )
            }
        }
        activity.findViewById<LinearLayout?>(R.id.navItemVip)?.setOnClickListener { goMain(activity, TAB_VIP) }
        // Long-press VIP opens the app settings.
        activity.findViewById<LinearLayout?>(R.id.navItemVip)?.setOnLongClickListener {
            activity.startActivity(Intent(activity, AppSettingsActivity::class.java)); true
        }

        // Highlighting runs after the listeners are set; an activeTab that matches no item leaves
        // every item idle.
        highlight(activity, activeTab)
        NowPlayingMiniBar.attach(activity)
    }

    /**
     * Inside MainActivity the tab switches in place. Elsewhere, CLEAR_TOP with SINGLE_TOP reuses
     * an existing MainActivity and delivers the tab in EXTRA_OPEN_TAB.
     */
    fun goMain(activity: Activity, tab: Int) {
        if (activity is MainActivity) { activity.applyNavTab(tab); return }
        val intent = Intent(activity, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_OPEN_TAB, tab)
        }
        activity.startActivity(intent)
        // The caller is finished unless it is the player.
        if (activity !is UniversalPlayerActivity) activity.finish()
    }

    fun openCharts(activity: Activity) {
        // Does nothing when already on the charts hub, so no duplicate is stacked.
        if (activity is ChartsHubActivity) return
        activity.startActivity(
            Intent(activity, ChartsHubActivity::class.java).apply {
                putExtra("open_pulse", true)
            }
        )
    }

    fun openPlayer(activity: Activity) {
        if (activity is UniversalPlayerActivity) return
        activity.startActivity(
            Intent(activity, UniversalPlayerActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing player instance forward instead of creating
                // another.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
        )
    }

    /**
     * Each triple pairs an item's container id, its label id and its tab constant. The matching
     * item gets the active colour, fake bold and isSelected, and the others get the idle colour.
     */
    fun highlight(activity: Activity, activeTab: Int) {
        val items = listOf(
            Triple(R.id.navItemVpn, R.id.tvNavVpn, TAB_VPN),
            Triple(R.id.navItemSearch, R.id.tvNavSearch, TAB_SEARCH),
            Triple(R.id.navItemCharts, R.id.tvNavCharts, TAB_CHARTS),
            Triple(R.id.navItemDownloads, R.id.tvNavDownloads, TAB_DOWNLOADS),
            Triple(R.id.navItemChat, R.id.tvNavChat, TAB_CHAT),
            Triple(R.id.navItemVip, R.id.tvNavVip, TAB_VIP),
        )
        val active = 0xFF00FF88.toInt()
        val idle = 0xFF7A8E9F.toInt()
        for ((itemId, tvId, tab) in items) {
            val on = tab == activeTab
            activity.findViewById<TextView?>(tvId)?.apply {
                setTextColor(if (on) active else idle)
                paint.isFakeBoldText = on
            }
            activity.findViewById<View?>(itemId)?.isSelected = on
            // Only the VPN, Search and Downloads items have an icon id here; the rest pass 0.
            val iconId = when (itemId) {
                R.id.navItemVpn -> R.id.ivNavVpn
                R.id.navItemSearch -> R.id.ivNavSearch
                R.id.navItemDownloads -> R.id.ivNavDownloads
                else -> 0
            }
            activity.findViewById<ImageView?>(iconId)?.setColorFilter(if (on) active else idle)
        }
    }
}
