/*
 * Draws a fixed-size rounded pill with a gradient rim, the centred label, a blurred copy behind
 * it, a moving bright band across it and a short underline beneath it. One phase value between 0
 * and 1 drives every gradient offset. A repeating linear animator owns that phase and calls
 * invalidate on each update, so onDraw rebuilds every shader from it on each frame. Paints are
 * fields reused across frames, and each shader is cleared after its draw call.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/*
 * Animated "NERD" brand pill for the player.
 * The animation (shimmer sweep + drifting gradient underline) starts automatically
 * when the view is attached and stops when it's detached. No public API beyond
 * the class constructor is required.
 */
class PlayerBrandMark @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var anim: ValueAnimator? = null
    /**
     * Written only by the animator listener; at 0 the gradients sit at their start offsets and at
     * 1 they have moved a full sweep.
     */
    private var phase = 0f

    // ---- Paints reused across frames ---------------
    private val pillFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pillStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        letterSpacing = 0.16f
        isFakeBoldText = true
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val underline = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pillRect = RectF()

    // Accent sweep palette; first and last stop match so the mirrored sweep has no seam.
    private val rainbowColors = intArrayOf(
        0xFFFF2D55.toInt(), 0xFFFF7A00.toInt(), 0xFFFFD60A.toInt(),
        0xFF30D158.toInt(), 0xFF00C7BE.toInt(), 0xFF0A84FF.toInt(),
        0xFFBF5AF2.toInt(), 0xFFFF2D55.toInt(),
    )

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null) // blur mask filters need software layer
        contentDescription = "NERD"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach forces the view visible and opaque, overriding whatever was set before.
        visibility = VISIBLE
        alpha = 1f
        // Cancelling any earlier animator means a reattach never leaves two animators invalidating
        // the view.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3200L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        // Dropping the reference lets the next attach build a fresh animator.
        anim = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = resources.displayMetrics.density
        // Measure specs are ignored, so the size is always 76 by 28 dp; at density 2 that is 152
        // by 56 px.
        setMeasuredDimension((76 * d).toInt(), (28 * d).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val w = width.toFloat()
        val h = height.toFloat()
        val label = "NERD"

        // ── Glass pill: dark gradient base + drifting rainbow rim
        pillRect.set(1.2f * d, 1.2f * d, w - 1.2f * d, h - 1.2f * d)
        // A radius of half the height makes both ends fully round.
        val r = h / 2f
        // dark translucent base
        pillFill.shader = LinearGradient(0f, pillRect.top, 0f, pillRect.bottom,
            intArrayOf(0xF0121828.toInt(), 0xE0080C14.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(pillRect, r, r, pillFill); pillFill.shader = null
        // animated rainbow rim
        val sweep = phase * w
        pillStroke.strokeWidth = 0.9f * d
        pillStroke.shader = LinearGradient(pillRect.left - sweep, 0f,
            pillRect.right - sweep + w * 0.5f, 0f,
            rainbowColors, null, Shader.TileMode.MIRROR)
        canvas.drawRoundRect(pillRect, r, r, pillStroke); pillStroke.shader = null

        // ── Rainbow gradient text ──
        word.textSize = 14.2f * d
        val tw = word.measureText(label)
        // The label is centred horizontally from its measured width.
        val left = (w - tw) / 2f
        val baseY = h * 0.66f
        // Over one cycle the text gradient travels 2.4 text widths.
        val drift = phase * tw * 2.4f
        val wide = LinearGradient(left - tw + drift, 0f, left + tw * 1.1f + drift, 0f,
            rainbowColors, null, Shader.TileMode.MIRROR)
        word.shader = wide

        // soft accent bloom behind the word
        glow.set(word)
        glow.maskFilter = BlurMaskFilter(1.6f * d, BlurMaskFilter.Blur.NORMAL)
        glow.alpha = 110
        canvas.drawText(label, left, baseY, glow); glow.maskFilter = null

        canvas.drawText(label, left, baseY, word)

        // ── shine wipe — a moving bright band drawn through the glyphs ──
        val sw = tw * 0.42f
        // The band starts just left of the text and ends just right of it; with tw 100, sw is 42
        // and sx runs from left minus 42 to left plus 142.
        val sx = left - sw + phase * (tw + sw * 2f)
        shine.shader = LinearGradient(sx, 0f, sx + sw, 0f,
            intArrayOf(0x00FFFFFF, 0xAFFFFFFF.toInt(), 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        shine.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        // The shine is drawn with a copy of the word paint whose shader is swapped for the band
        // gradient.
        val shineCanvasPaint = Paint(word).apply { shader = shine.shader; alpha = 200 }
        canvas.drawText(label, left, baseY, shineCanvasPaint)
        shine.xfermode = null; shine.shader = null

        // ── thin gradient underline drifting with the text ──
        val uw = tw * 0.72f
        // The underline is 72 percent of the text width, centred, 1.6 dp below the baseline, and
        // its gradient moves at 30 percent of the text drift.
        val ux = (w - uw) / 2f
        val uy = baseY + 1.6f * d
        underline.strokeWidth = 1f * d
        underline.strokeCap = Paint.Cap.ROUND
        underline.shader = LinearGradient(ux + drift * 0.3f, 0f, ux + uw + drift * 0.3f, 0f,
            rainbowColors, null, Shader.TileMode.MIRROR)
        canvas.drawLine(ux, uy, ux + uw, uy, underline)
        underline.shader = null
        // The word shader is cleared last because the glow and shine paints were copied from it.
        word.shader = null
    }
}
