/*
 * Binds a list of media search results to RecyclerView rows: each row shows the item's text, a
 * placeholder image that is swapped for a cover fetched on a background thread, and buttons that
 * pass the row's item to the callbacks. The list is replaced wholesale through updateData, which
 * redraws every row. Fetched bitmaps return through a main-thread Handler, and each view's tag
 * records which cover URL its row currently wants, so a row that has been reused ignores a late
 * image.
 */
package com.telnefen.vpnpro

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

class MediaAdapter(
    private var items: List<MediaItem>,
    private val onPlayOnline: (MediaItem) -> Unit,
    private val onDownload128: (MediaItem) -> Unit,
    private val onDownload320: (MediaItem) -> Unit,
    private val onDownloadVideo: (MediaItem) -> Unit,
    private val onShare: (MediaItem) -> Unit
) : RecyclerView.Adapter<MediaAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivThumb: ImageView = v.findViewById(R.id.ivMediaThumb)
        val tvDuration: TextView = v.findViewById(R.id.tvMediaDuration)
        val tvTitle: TextView = v.findViewById(R.id.tvMediaTitle)
        val tvArtist: TextView = v.findViewById(R.id.tvMediaArtist)
        val tvSource: TextView = v.findViewById(R.id.tvMediaSource)
        val tvLyrics: TextView = v.findViewById(R.id.tvLyricsSnippet)
        val btnPlayOnline: Button = v.findViewById(R.id.btnPlayOnline)
        val btnDl128: Button = v.findViewById(R.id.btnDl128)
        val btnDl320: Button = v.findViewById(R.id.btnDl320)
        val btnDlVideo: Button = v.findViewById(R.id.btnDlVideo)
        val btnShare: Button = v.findViewById(R.id.btnShareTrack)
    }

    /**
     * Views may only be touched on the main thread, so decoded bitmaps are posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns a new list, so later updateData calls don't change what the caller holds.
     */
    fun snapshot(): List<MediaItem> = items.toList()

    fun updateData(newItems: List<MediaItem>) {
        items = newItems
        // Redraws every row, with no per-item diff.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_media_search, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.title
        holder.tvArtist.text = item.artist
        holder.tvDuration.text = item.durationLabel
        holder.tvSource.text = item.platformTitle
        // Null, empty and whitespace-only subtitles all hide the line.
        if (!item.subtitle.isNullOrBlank()) {
            holder.tvLyrics.visibility = View.VISIBLE
            holder.tvLyrics.text = item.subtitle
        } else {
            holder.tvLyrics.visibility = View.GONE
        }
        // Reset first because holders are reused; otherwise a row keeps the previous item's cover
        // until its own loads, or for good if its URL is not http.
        holder.ivThumb.setImageResource(R.drawable.ic_person)
        holder.ivThumb.tag = item.coverUrl
        // Load the thumbnail on a background thread and show it on the main thread.
        if (item.coverUrl.startsWith("http")) {
            thread(isDaemon = true) {
                try {
                    val ins = java.net.URL(item.coverUrl).openStream()
                    val bmp = android.graphics.BitmapFactory.decodeStream(ins)
                    ins.close()
                    // A null bitmap means the data could not be decoded; every exception is
                    // swallowed, and either way the placeholder stays.
                    if (bmp != null) mainHandler.post {
                        // If the holder was rebound while loading, its tag differs and this stale
                        // bitmap is dropped.
                        if (holder.ivThumb.tag == item.coverUrl) {
                            holder.ivThumb.setImageBitmap(bmp)
                            holder.ivThumb.imageTintList = null
                        }
                    }
                } catch (_: Exception) {}
            }
        }
        // Listeners are set on every bind so a reused holder reports its current item; tapping the
        // row does the same as the play button.
        holder.itemView.setOnClickListener { onPlayOnline(item) }
        holder.btnPlayOnline.setOnClickListener { onPlayOnline(item) }
        holder.btnShare.setOnClickListener { onShare(item) }
        holder.btnDl128.setOnClickListener { onDownload128(item) }
        holder.btnDl320.setOnClickListener { onDownload320(item) }
        if (item.videoUrl != null) {
            holder.btnDlVideo.visibility = View.VISIBLE
            holder.btnDlVideo.setOnClickListener { onDownloadVideo(item) }
        } else {
            holder.btnDlVideo.visibility = View.GONE
        }
    }

    override fun getItemCount() = items.size
}
