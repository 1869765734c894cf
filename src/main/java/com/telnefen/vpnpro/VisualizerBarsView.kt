/*
 * Draws a row of animated bars whose heights come from sine waves over time, not from audio data.
 * On attach it reads the settings once, sizes the level array and starts an endless animator whose
 * only job is to invalidate the view on every frame. onDraw then computes each bar from the clock,
 * eases it toward that target and paints it in the chosen shape and colour. Detaching cancels the
 * animator, and settings changed in the meantime take effect on the next attach.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated bars under the player's cover. VizSettings decides the motion speed, the colour mode
 * (rainbow, default, cycle16, the last changing every colorEverySec seconds) and the style
 * (STYLE_NAMES index; -1 picks one at random on each attach). The bars sink while [playing] is false.
 */
class VisualizerBarsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        private val SHAPES = listOf("Classic", "Mirror", "Hanging", "Capsule", "Peaks")
        private val COUNTS = listOf(16, 24, 32, 40)

        /** Style i is shape i / 4 with COUNTS[i % 4] bars. */
        val STYLE_NAMES: List<String> = SHAPES.flatMap { s -> COUNTS.map { "$s $it" } }

        private val CYCLE16 = intArrayOf(
            0xFF00FF88.toInt(), 0xFF00E5FF.toInt(), 0xFF2979FF.toInt(), 0xFF7C4DFF.toInt(),
            0xFFB026FF.toInt(), 0xFFFF2D95.toInt(), 0xFFFF1744.toInt(), 0xFFFF6D00.toInt(),
            0xFFFFAB00.toInt(), 0xFFFFD700.toInt(), 0xFFC6FF00.toInt(), 0xFF39FF14.toInt(),
            0xFF1DE9B6.toInt(), 0xFF18FFFF.toInt(), 0xFF448AFF.toInt(), 0xFFE040FB.toInt(),
        )
    }

    var playing = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hsv = floatArrayOf(0f, 0.9f, 1f)
    private var anim: ValueAnimator? = null
    private var style = 0
    private var speed = 0.55f
    private var colorMode = "rainbow"
    private var colorEveryMs = 3000L
    private var levels = FloatArray(0)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        speed = VizSettings.speed(context)
        colorMode = VizSettings.colorMode(context)
        colorEveryMs = VizSettings.colorEverySec(context) * 1000L
        val chosen = VizSettings.styleIndex(context)
        // A saved index out of range is clamped. With 5 shapes and 4 counts there are 20 styles,
        // so style 9 is shape 2 (Hanging) with 24 bars.
        style = if (chosen < 0) STYLE_NAMES.indices.random() else chosen.coerceIn(STYLE_NAMES.indices)
        levels = FloatArray(COUNTS[style % COUNTS.size])
        anim?.cancel()
        // The animated value itself is never read; drawing takes its time from uptimeMillis.
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        anim = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val n = levels.size
        if (n == 0 || width == 0 || height == 0) return
        val now = SystemClock.uptimeMillis()
        // The phase grows by speed*6 radians per second, so the default speed of 0.55 gives 3.3.
        val t = now / 1000f * speed * 6f
        val slot = width.toFloat() / n
        val barW = slot * 0.7f
        val h = height.toFloat()
        val shape = style / COUNTS.size
        for (i in 0 until n) {
            // Each bar follows its own two-wave motion; paused bars ease down to a low rest level.
            val target = if (playing) {
                (0.5f + 0.5f * sin(t * (1f + i * 0.37f) + i * 1.3f) * cos(t * 0.7f + i)).coerceIn(0.08f, 1f)
            } else 0.05f
            // Each frame closes 35% of the gap, so a bar going from 0 toward 1 reaches 0.35 and
            // then 0.58. The easing is per frame, not per second, so its pace follows the frame
            // rate.
            levels[i] += (target - levels[i]) * 0.35f
            paint.color = colorFor(i, n, now)
            // Each bar takes 70% of its slot and sits centred in it: a width of 320 with 16 bars
            // gives a slot of 20, a bar of 14 and left = i*20 + 3.
            val left = i * slot + (slot - barW) / 2f
            val len = levels[i] * h
            when (shape) {
                1 -> canvas.drawRect(left, (h - len) / 2f, left + barW, (h + len) / 2f, paint)
                2 -> canvas.drawRect(left, 0f, left + barW, len, paint)
                3 -> canvas.drawRoundRect(left, h - len, left + barW, h, barW / 2f, barW / 2f, paint)
                // The circle's top touches the level height, and its radius is half the bar width.
                4 -> canvas.drawCircle(left + barW / 2f, h - len + barW / 2f, barW / 2f, paint)
                else -> canvas.drawRect(left, h - len, left + barW, h, paint)
            }
        }
    }

    private fun colorFor(i: Int, n: Int, now: Long): Int = when (colorMode) {
        "default" -> 0xFF00FF88.toInt()
        "cycle16" -> CYCLE16[((now / colorEveryMs) % CYCLE16.size).toInt()]
        else -> {
            // The hue is spread evenly across the bars and drifts 50 degrees a second, so it makes
            // a full turn every 7.2 seconds.
            hsv[0] = (i * 360f / n + now / 20f) % 360f
            Color.HSVToColor(hsv)
        }
    }
}
