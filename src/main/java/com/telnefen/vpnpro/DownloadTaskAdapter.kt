/*
 * Shows a list of DownloadTask entries in a RecyclerView, with one row inflated per task. Each
 * bind copies the task's fields into the row, picks the action glyph and speed colour from its
 * status, and wires three buttons to caller-supplied callbacks. The adapter keeps no per-row
 * state, and callers change the list through updateTasks, which redraws every row.
 */
package com.telnefen.vpnpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DownloadTaskAdapter(
    private var tasks: List<DownloadTask>,
    private val onActionToggle: (DownloadTask) -> Unit,
    private val onCancel: (DownloadTask) -> Unit,
    private val onShare: (DownloadTask) -> Unit
) : RecyclerView.Adapter<DownloadTaskAdapter.VH>() {

    /**
     * Swaps in the given list without copying it and redraws every row, so no per-item change
     * animations run.
     */
    fun updateTasks(newTasks: List<DownloadTask>) {
        tasks = newTasks
        notifyDataSetChanged()
    }

    /**
     * Looks up each row's child views once at creation, so binding does not search the view tree
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvQuality: TextView = v.findViewById(R.id.tvTaskQualityBadge)
        val tvTitle: TextView = v.findViewById(R.id.tvTaskTitle)
        val tvSubtext: TextView = v.findViewById(R.id.tvTaskSubtext)
        val tvSpeed: TextView = v.findViewById(R.id.tvTaskSpeed)
        val btnAction: TextView = v.findViewById(R.id.btnTaskAction)
        val btnCancel: TextView = v.findViewById(R.id.btnTaskCancel)
        val btnShare: TextView = v.findViewById(R.id.btnTaskShare)
        val pbProgress: ProgressBar = v.findViewById(R.id.pbTaskProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_download_task, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val task = tasks[position]
        holder.tvTitle.text = task.title
        holder.tvQuality.text = task.quality
        
        // Converts bytes to mebibytes: 5242880 downloaded of 10485760 total renders as 5.0 MB /
        // 10.0 MB, and a zero total shows 0.0 MB. The format uses the default locale, so the
        // decimal separator may vary.
        val mbDl = task.downloadedBytes / (1024.0 * 1024.0)
        val mbTotal = task.totalBytes / (1024.0 * 1024.0)
        holder.tvSubtext.text = "${task.artist} • %.1f MB / %.1f MB".format(mbDl, mbTotal)
        
        holder.tvSpeed.text = task.speedText
        holder.pbProgress.progress = task.progressPercent

        // The when covers every status, so each bind resets the button glyph and speed colour left
        // over from whatever task the recycled row showed before.
        when (task.status) {
            DownloadStatus.DOWNLOADING -> {
                holder.btnAction.text = "⏸"
                holder.tvSpeed.setTextColor(0xFF00FF88.toInt())
            }
            DownloadStatus.PAUSED -> {
                holder.btnAction.text = "▶"
                holder.tvSpeed.setTextColor(0xFFFFD700.toInt())
            }
            DownloadStatus.QUEUED -> {
                holder.btnAction.text = "⏳"
                holder.tvSpeed.setTextColor(0xFF88A0B8.toInt())
            }
            DownloadStatus.COMPLETED -> {
                holder.btnAction.text = "✓"
                holder.tvSpeed.setTextColor(0xFF00E5FF.toInt())
            }
            DownloadStatus.FAILED -> {
                holder.btnAction.text = "↻"
                holder.tvSpeed.setTextColor(0xFFFF5555.toInt())
            }
        }

        // Listeners are reassigned on every bind so that a recycled row reports its current task,
        // not a previous one.
        holder.btnAction.setOnClickListener { onActionToggle(task) }
        holder.btnCancel.setOnClickListener { onCancel(task) }
        holder.btnShare.setOnClickListener { onShare(task) }
    }

    override fun getItemCount() = tasks.size
}
