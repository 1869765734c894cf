/*
 * Binds PlayableItem rows into a single layout, styles each row as VIP or free, and routes row
 * taps, play-button taps, long presses and favorite taps back to the caller's callbacks. Holders
 * are recycled, so each bind assigns text, visibility, colors and listeners again rather than
 * relying on earlier state. The item list is held by reference and replaced wholesale through
 * updateList, which rebinds every row.
 */
package com.telnefen.vpnpro

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * items is a var so updateList can swap it. onItemClick is required, while the long-press and
 * favorite callbacks are optional and do nothing when null.
 */
class PlayableAdapter(
    private var items: MutableList<PlayableItem>,
    private val onItemClick: (PlayableItem) -> Unit,
    private val onItemLongClick: ((PlayableItem) -> Boolean)? = null,
    private val onFavClick: ((PlayableItem) -> Unit)? = null
) : RecyclerView.Adapter<PlayableAdapter.ViewHolder>() {

    /**
     * Looks up the eight child views once per inflated row, so binding does not search the view
     * tree every time.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvIcon: TextView = v.findViewById(R.id.tvPlayItemIcon)
        val tvTitle: TextView = v.findViewById(R.id.tvPlayItemTitle)
        val tvBadge: TextView = v.findViewById(R.id.tvPlayItemBadge)
        val tvSub: TextView = v.findViewById(R.id.tvPlayItemSub)
        val btnFav: TextView = v.findViewById(R.id.btnPlayItemFav)
        val btnAction: Button = v.findViewById(R.id.btnPlayItemAction)
        val tvCrown: TextView = v.findViewById(R.id.tvPlayItemCrown)
        val tvLive: TextView = v.findViewById(R.id.tvPlayItemLive)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_universal_playable, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        val item = items[position]

        h.tvIcon.text = item.icon
        h.tvTitle.text = item.title
        h.tvSub.text = item.subtitle
        h.tvBadge.text = item.badge

        // The "local_hint" id marks a hint row: it hides the action button and, for non-VIP rows,
        // suppresses the live tag.
        val isLocalHint = item.id == "local_hint"
        h.btnAction.visibility = if (isLocalHint) View.GONE else View.VISIBLE
        h.btnAction.text = if (isLocalHint) "" else if (item.isVideo) "Play" else "Play"
        h.btnAction.textSize = if (isLocalHint) 11f else 13f
        h.itemView.setBackgroundResource(
            if (item.isVip) R.drawable.bg_playable_row_vip else R.drawable.bg_playable_row
        )
        h.tvCrown.visibility = if (item.isVip) View.VISIBLE else View.GONE
        // A row counts as live if it is a video, if its badge or subtitle contains LIVE in any
        // case, or if its badge contains the Persian literal, which is matched case-sensitively.
        val liveish = item.isVideo ||
            item.badge.contains("LIVE", true) ||
            item.subtitle.contains("LIVE", true) ||
            item.badge.contains("ماهواره", ignoreCase = false)
        h.tvLive.visibility = if (liveish && !isLocalHint) View.VISIBLE else View.GONE

        h.tvIcon.setBackgroundResource(
            if (item.isVip) R.drawable.bg_playable_icon_vip
            else R.drawable.bg_playable_icon_circle
        )

        val vipGold = 0xFFFFD700.toInt()
        val freeGreen = 0xFF00FF88.toInt()
        // The VIP branch overrides earlier settings: the badge text becomes LIVE whatever
        // item.badge holds, and the live tag is shown even when liveish was false.
        if (item.isVip) {
            h.tvBadge.setBackgroundResource(R.drawable.bg_badge_vip)
            h.tvBadge.setTextColor(0xFF05121D.toInt())
            h.tvBadge.text = "LIVE"
            h.tvLive.visibility = View.VISIBLE
            h.tvLive.setTextColor(vipGold)
            h.tvTitle.setTextColor(0xFFFFF3C4.toInt())
            h.tvSub.setTextColor(0xFFFFE082.toInt())
            h.btnAction.backgroundTintList = ColorStateList.valueOf(vipGold)
            h.btnAction.setTextColor(0xFF05121D.toInt())
            h.btnAction.text = "Play"
            h.btnAction.textSize = 13f
        } else {
            // Free rows reset the title, subtitle, badge and button colors, which a VIP item bound
            // earlier to this recycled holder may have changed.
            h.tvBadge.setBackgroundResource(R.drawable.bg_badge_free)
            h.tvBadge.setTextColor(freeGreen)
            h.btnAction.backgroundTintList = ColorStateList.valueOf(freeGreen)
            h.btnAction.text = "Play"
            h.tvTitle.setTextColor(0xFFFFFFFF.toInt())
            h.tvSub.setTextColor(0xFFD6E8FF.toInt())
            h.btnAction.setTextColor(0xFF05121D.toInt())
        }

        if (item.showFav) {
            h.btnFav.visibility = View.VISIBLE
            h.btnFav.text = if (item.isFavorite) "★" else "☆"
            h.btnFav.setTextColor(
                if (item.isFavorite) vipGold else 0xFF7A8E9F.toInt()
            )
            h.btnFav.setOnClickListener { onFavClick?.invoke(item) }
        } else {
            h.btnFav.visibility = View.GONE
            // Clearing the listener stops a recycled holder from firing the favorite callback for
            // an item it showed before.
            h.btnFav.setOnClickListener(null)
        }

        // The row and the play button both deliver the same item to onItemClick.
        val clickAction = View.OnClickListener { onItemClick(item) }
        h.btnAction.setOnClickListener { onItemClick(item) }
        h.itemView.setOnClickListener(clickAction)
        // When no long-press callback exists, this returns false, so the press is left unconsumed.
        h.itemView.setOnLongClickListener { onItemLongClick?.invoke(item) ?: false }
    }

    override fun getItemCount() = items.size

    /**
     * Rebinds every row with no diffing, so per-item change animations are not played.
     */
    fun updateList(newItems: MutableList<PlayableItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Returns the same list object the adapter binds from, not a copy; edits made through it show
     * only after a notify call or updateList.
     */
    fun snapshot(): MutableList<PlayableItem> = items
}
