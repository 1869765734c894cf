package com.telnefen.vpnpro

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Honor plate behind the @id: a tinted capsule of BigoLiveKit.honorWidthPx × honorHeightPx with the
 * kind's tag (RankNeon.tag) in a solid segment at its start, in the kind's colour (RankNeon.color).
 * The handle sits over the rest of the plate, padded by BigoLiveKit.honorPadStartPx. NONE draws
 * nothing.
 */
class IdHonorBadgeView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : View(ctx, attrs) {

    enum class Kind {
        OWNER, HVIP, MVIP, XVIP, UVIP,
        SVIP5, SVIP4, SVIP3, SVIP2, SVIP1,
        VIP, PREMIUM,
        ADMIN, AGENT, ELDER, OFFICER, RESPECTIVE, SUPPORTER,
        LIVE, NONE
    }

    var kind: Kind = Kind.NONE
        private set

    private val plate = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val seg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val rect = RectF()

    fun bindKind(kind: Kind) {
        this.kind = kind
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(BigoLiveKit.honorWidthPx(context), widthMeasureSpec),
            resolveSize(BigoLiveKit.honorHeightPx(context), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (kind == Kind.NONE) return
        val w = width.toFloat()
        val h = height.toFloat()
        if (w < 4f || h < 4f) return
        val d = resources.displayMetrics.density
        val color = RankNeon.color(kind)
        val inset = 0.8f * d
        val r = h / 2f
        rect.set(inset, inset, w - inset, h - inset)
        plate.shader = LinearGradient(
            0f, 0f, w, 0f,
            intArrayOf((0x66 shl 24) or (color and 0xFFFFFF), (0x14 shl 24) or (color and 0xFFFFFF)),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, r, r, plate)
        edge.color = color
        edge.strokeWidth = 1.2f * d
        canvas.drawRoundRect(rect, r, r, edge)

        val tag = RankNeon.tag(kind)
        // The tag segment is the pad the handle leaves at the start, less the gap after it.
        val segW = (BigoLiveKit.honorPadStartPx(context, true) - 6f * d).coerceAtMost(w - inset * 2f)
        rect.set(inset, inset, inset + segW, h - inset)
        seg.color = color
        canvas.drawRoundRect(rect, r, r, seg)
        text.color = 0xFF101418.toInt()
        text.textSize = h * 0.5f
        // Long tags (OWNER, RESPECTIVE) shrink to fit the segment.
        val room = segW - 6f * d
        val tw = text.measureText(tag)
        if (tw > room && tw > 0f) text.textSize *= room / tw
        canvas.drawText(tag, rect.centerX(), h / 2f - (text.descent() + text.ascent()) / 2f, text)
    }
}
