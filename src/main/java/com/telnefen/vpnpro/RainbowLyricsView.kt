/*
 * Draws up to four centered lines of lyrics filled with a horizontally sliding rainbow gradient.
 * setLyrics and size changes rebuild a cached StaticLayout. An infinite animator, started on
 * attach, moves phase from 0 to 1 every 3.6 s and invalidates on each frame. onDraw builds a fresh
 * gradient from phase and draws the layout twice. The animator exists only while the view is
 * attached.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/** Rainbow animated lyrics text. */
class RainbowLyricsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var rawText = ""
    private var layout: StaticLayout? = null
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textAlign = Paint.Align.LEFT
        letterSpacing = 0.02f
    }
    private val glowPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    private var anim: ValueAnimator? = null

    private val rainbowColors = intArrayOf(
        0xFFFF2D55.toInt(),
        0xFFFF7A00.toInt(),
        0xFFFFD60A.toInt(),
        0xFF30D158.toInt(),
        0xFF00C7BE.toInt(),
        0xFF0A84FF.toInt(),
        0xFFBF5AF2.toInt(),
        0xFFFF2D55.toInt(),
    )

    init {
        // Forces software rendering for this view. BlurMaskFilter is a mask filter that hardware
        // acceleration does not handle on older API levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        contentDescription = "Lyrics"
    }

    fun setLyrics(text: String?) {
        rawText = text?.trim().orEmpty()
        rebuildLayout()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cancels any leftover animator so that repeated attaches never run two loops at once.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3600L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
        }
        anim?.start()
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        anim = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildLayout()
    }

    private fun rebuildLayout() {
        // Before the first measure the width is 0, so the layout is built at width 1 and then
        // rebuilt by onSizeChanged once the real size is known.
        val w = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        val dens = resources.displayMetrics.density
        // The text size is 15.5 dp converted to pixels, e.g. density 3 gives 46.5 px.
        textPaint.textSize = 15.5f * dens
        if (rawText.isBlank()) {
            layout = null
            return
        }
        layout = StaticLayout.Builder.obtain(rawText, 0, rawText.length, textPaint, w)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(4)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setLineSpacing(0f, 1.12f)
            .build()
    }

    override fun onDraw(canvas: Canvas) {
        val sl = layout ?: return
        val dens = resources.displayMetrics.density
        // Example: width 400 and phase 0.5 give a sweep of 360, so the gradient spans x from -40
        // to 760, and MIRROR reflects it beyond those ends.
        val sweep = phase * width * 1.8f
        val shader = LinearGradient(
            -width + sweep, 0f, width + sweep, 0f,
            rainbowColors,
            null,
            Shader.TileMode.MIRROR,
        )
        textPaint.shader = shader
        val totalH = sl.height.toFloat()
        // Centers the text block vertically. A layout taller than the view gives a negative start,
        // which clips the top and bottom.
        val startY = (height - totalH) / 2f
        glowPaint.set(textPaint)
        glowPaint.maskFilter = BlurMaskFilter(2.8f * dens, BlurMaskFilter.Blur.NORMAL)
        glowPaint.alpha = 100
        glowPaint.shader = shader
        canvas.save()
        // The first pass sits 0.5 dp lower than the second pass drawn below.
        canvas.translate(paddingLeft.toFloat(), startY + 0.5f * dens)
        sl.draw(canvas)
        canvas.restore()
        glowPaint.maskFilter = null
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), startY)
        sl.draw(canvas)
        canvas.restore()
        textPaint.shader = null
    }
}
