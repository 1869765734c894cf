/*
 * Draws a bitmap that rotates continuously and gently pulses in size over a radial glow. Two
 * infinite ValueAnimators write spinDeg and pulse and call invalidate. onDraw reads both values to
 * size the glow and the bitmap and to rotate the bitmap. The animators run only while the view is
 * attached to a window, so a detached view holds no running animation.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Bottom-nav center brand mark:
 * spinning Nerd-V flower + soft radial glow.
 */
class NerdFlowerNavView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * decodeResource can return null, for example for a vector drawable, and onDraw then draws
     * only the glow.
     */
    private val flower: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.ic_nerd_v)
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dest = RectF()
    private var spinAnim: ValueAnimator? = null
    private var pulseAnim: ValueAnimator? = null
    private var spinDeg = 0f
    private var pulse = 1f

    init {
        // A hardware layer keeps the per-frame redraws on the GPU layer rather than re-rendering
        // the whole parent.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        contentDescription = "NERD_V"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnims()
    }

    override fun onDetachedFromWindow() {
        stopAnims()
        super.onDetachedFromWindow()
    }

    private fun startAnims() {
        // Cancelling first means that a second attach never leaves two animators of each kind
        // invalidating the view.
        stopAnims()
        // A linear 0 to 360 sweep every 9.2 s gives a constant spin with no visible jump when the
        // cycle repeats.
        spinAnim = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 9200L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                spinDeg = it.animatedValue as Float
                invalidate()
            }
            start()
        }
        // With REVERSE the scale goes from 0.97 up to 1.04 over 2.4 s and back again, so one full
        // breath takes 4.8 s.
        pulseAnim = ValueAnimator.ofFloat(0.97f, 1.04f).apply {
            duration = 2400L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                pulse = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopAnims() {
        spinAnim?.cancel()
        pulseAnim?.cancel()
        spinAnim = null
        pulseAnim = null
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Skipping views under 2 px avoids building a gradient with a near-zero radius during
        // layout.
        if (w < 2f || h < 2f) return
        val cx = w / 2f
        val cy = h / 2f
        // For a 100×60 view at pulse 1, the flower box is 60 × 0.78 = 46.8 px square, centered at
        // (50, 30).
        val flowerSize = min(w, h) * 0.78f * pulse
        dest.set(cx - flowerSize / 2f, cy - flowerSize / 2f, cx + flowerSize / 2f, cy + flowerSize / 2f)

        // The glow radius follows pulse too, so a new RadialGradient is built on each frame; 60 ×
        // 0.48 gives 28.8 px at pulse 1.
        val glowR = min(w, h) * 0.48f * pulse
        glowPaint.shader = RadialGradient(
            cx,
            cy,
            glowR,
            intArrayOf(0x33FFD54A, 0x18FF6EC7, 0x00000000),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The last gradient stop is fully transparent and the circle radius equals the gradient
        // radius, so the glow fades out at its edge.
        canvas.drawCircle(cx, cy, glowR, glowPaint)

        // Save and restore limit the rotation to the bitmap; the glow is drawn before the
        // rotation, and later drawing is unaffected.
        canvas.save()
        canvas.rotate(spinDeg, cx, cy)
        flower?.let { canvas.drawBitmap(it, null, dest, bmpPaint) }
        canvas.restore()
    }
}
