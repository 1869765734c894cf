package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min
import kotlin.math.sin

/**
 * Crown for premium ranks: a three-point crown in the tier tone that bobs gently while its loop
 * runs. The loop is cancelled when the view leaves the window.
 */
class PremiumCrownView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private var tone = 0xFFFFD700.toInt()
    private var phase = 0f
    private var anim: ValueAnimator? = null
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gem = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setTierTone(color: Int) {
        tone = color
        invalidate()
    }

    fun startLoop() {
        // One loop at a time, so repeated calls never stack animators.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel(); anim = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val s = min(width, height).toFloat()
        if (s < 4f) return
        val left = (width - s) / 2f
        val bob = (sin(phase * Math.PI * 2.0).toFloat()) * s * 0.04f
        val top = (height - s) / 2f + s * 0.18f + bob
        val bottom = top + s * 0.62f
        path.reset()
        path.moveTo(left + s * 0.08f, bottom)
        path.lineTo(left + s * 0.04f, top + s * 0.08f)
        path.lineTo(left + s * 0.30f, top + s * 0.32f)
        path.lineTo(left + s * 0.50f, top)
        path.lineTo(left + s * 0.70f, top + s * 0.32f)
        path.lineTo(left + s * 0.96f, top + s * 0.08f)
        path.lineTo(left + s * 0.92f, bottom)
        path.close()
        fill.color = tone
        fill.setShadowLayer(s * 0.12f, 0f, 0f, tone)
        canvas.drawPath(path, fill)
        // A white gem on the middle point, brightening and fading with the loop.
        gem.color = 0xFFFFFFFF.toInt()
        gem.alpha = (140 + 115 * (0.5f + 0.5f * sin(phase * Math.PI * 2.0).toFloat())).toInt().coerceIn(0, 255)
        canvas.drawCircle(left + s * 0.5f, bottom - s * 0.2f, s * 0.07f, gem)
    }
}
