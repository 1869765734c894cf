/*
 * Draws a "Lv.N" capsule with a gradient fill, a thin white outline, a gloss band that travels
 * across it and a pulsing text shadow. A repeating 2.2 s linear animator runs only while the view
 * is attached. It writes sweep (0 to 1) and invalidates, and onDraw takes both the gloss position
 * and the shadow pulse from that one value. bind stores the level and accent, and restarts the
 * loop if the view is already attached.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * BIGO-style "Lv.N" plate: gradient capsule + diagonal gloss sweep +
 * soft white text shadow. Purely cosmetic; hardware layer for the shine pass.
 */
class BigoLevelPlateView @JvmOverloads constructor(
    context: Context, attrs: android.util.AttributeSet? = null
) : View(context, attrs) {

    private var level = 1
    private var accent = 0xFFFFD700.toInt()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var anim: ValueAnimator? = null
    /**
     * Shared phase written by the animator and read by onDraw.
     */
    private var sweep: Float = 0f

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        val d = resources.displayMetrics.density
        minimumWidth = (40 * d).toInt()
        minimumHeight = (16 * d).toInt()
    }

    fun bind(level: Int, accent: Int = 0xFFFFD700.toInt()) {
        // Clamped to 1–999, e.g. 1500 draws "Lv.999".
        this.level = level.coerceIn(1, 999)
        this.accent = accent
        contentDescription = "Lv." + level
        // When not attached, onAttachedToWindow starts the loop instead; restarting resets the
        // gloss to the left edge.
        if (isAttachedToWindow) startLoop()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep invalidating a detached view.
        anim?.cancel(); anim = null
        super.onDetachedFromWindow()
    }

    private fun startLoop() {
        // Cancels any earlier loop so only one animator drives sweep.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { sweep = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w < 4f || h < 4f) return
        val d = resources.displayMetrics.density
        // The 0.7 dp inset equals the stroke width, so the outline stays inside the view bounds.
        val inset = d * 0.7f
        rect.set(inset, inset, w - inset, h - inset)
        // A radius of half the height gives fully round ends.
        val r = h / 2f

        // A diagonal gradient runs from cream through the accent at 45% to dark gold; it is
        // rebuilt every frame.
        fill.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(0xFFFFF3C4.toInt(), accent, 0xFF8D6E00.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, r, r, fill)
        stroke.color = 0xCCFFFFFF.toInt()
        stroke.strokeWidth = 0.7f * d
        canvas.drawRoundRect(rect, r, r, stroke)

        // Travelling gloss band clipped to the capsule
        val bx = inset + (w - inset * 2f) * sweep
        // The band slants from bx − 10 dp at the top to bx + 8 dp at the bottom. CLAMP keeps it
        // transparent beyond the ends, and drawing it with the capsule's own round rect keeps it
        // inside the capsule.
        shine.shader = LinearGradient(
            bx - 10f * d, 0f, bx + 8f * d, h,
            intArrayOf(0x00FFFFFF, 0x88FFFFFF.toInt(), 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, r, r, shine)

        text.color = 0xFF3E2723.toInt()
        // Text is 58% of the height, but never below 8 dp.
        text.textSize = (h * 0.58f).coerceAtLeast(d * 8f)
        // pulse swings between 0.84 and 1.0 once per sweep cycle and scales the 2.2 dp shadow
        // radius.
        val pulse = 0.92f + 0.08f *
            Math.sin(sweep * Math.PI * 2.0).toFloat()
        text.setShadowLayer(2.2f * d * pulse, 0f, 0.4f * d, 0x66FFFFFF)
        // A baseline of h / 2 + 0.34 × textSize roughly centres the text vertically; e.g. h = 40
        // gives size 23.2 and baseline about 27.9.
        canvas.drawText(
            "Lv." + level, w / 2f,
            h / 2f + text.textSize * 0.34f, text
        )
    }
}
