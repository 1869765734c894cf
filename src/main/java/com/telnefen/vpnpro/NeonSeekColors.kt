/*
 * Tints a SeekBar's progress, secondary progress and thumb with one color, and can cycle that
 * color through NEONS every 2 seconds on the main looper. start records the target bar and begins
 * the cycle only if one is not already running. A later start with another bar just swaps the
 * target. refreshIfUnlocked chooses between cycling and the fixed first neon, based on
 * GiftUnlockStore.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import androidx.core.graphics.drawable.DrawableCompat

object NeonSeekColors {
    val NEONS = intArrayOf(
        0xFF00FF88.toInt(),
        0xFF00E5FF.toInt(),
        0xFFB026FF.toInt(),
        0xFFFF2D95.toInt(),
        0xFFFFD700.toInt(),
        0xFF39FF14.toInt(),
    )

    private val handler = Handler(Looper.getMainLooper())
    private var index = 0
    private var running = false
    private var seek: SeekBar? = null

    fun apply(sb: SeekBar, color: Int) {
        sb.progressTintList = ColorStateList.valueOf(color)
        sb.thumbTintList = ColorStateList.valueOf(color)
        sb.secondaryProgressTintList = ColorStateList.valueOf(color)
        // mutate() keeps the tint from spreading to other drawables built from the same resource.
        // The wrapped copy is then set back as the thumb.
        sb.thumb?.let { th ->
            val wrapped = DrawableCompat.wrap(th.mutate())
            DrawableCompat.setTint(wrapped, color)
            sb.thumb = wrapped
        }
    }

    fun start(sb: SeekBar) {
        seek = sb
        if (running) return
        running = true
        // Removing pending ticks before posting ensures only one tick chain runs.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun refreshIfUnlocked(ctx: Context, sb: SeekBar) {
        if (GiftUnlockStore.isNeonSeekUnlocked(ctx)) {
            start(sb)
        } else {
            stop()
            apply(sb, 0xFF00FF88.toInt())
        }
    }

    /**
     * The chain ends once running is false or no bar is stored. index wraps within 0..5, so the
     * colors repeat in order.
     */
    private val tick = object : Runnable {
        override fun run() {
            val sb = seek ?: return
            if (!running) return
            val c = NEONS[index % NEONS.size]
            apply(sb, c)
            index = (index + 1) % NEONS.size
            handler.postDelayed(this, 2000)
        }
    }
}
