/*
 * Draws an animated circular frame around an avatar: a soft diagonal glow circle, a rotating
 * sweep-gradient ring, a thin inner ring, and bright dots orbiting on the ring. The honor kind and
 * tier, set through bind or bindKind, choose the colors, the loop speed and the dot count. One
 * infinite ValueAnimator moves the shared sweep fraction from 0 to 1, and each onDraw reads it.
 * The animator starts on attach, or on a rebind while attached, and is cancelled and dropped on
 * detach.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Avatar frame: honor/tier-reactive accent ring with a rotating sweep
 * and orbiting spark dots.
 */
class BigoAvatarFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Reused for two passes per frame: first the shaded outer ring, then the plain thin inner
     * ring. Its shader, color and width are set again before each pass.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val spark = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    /**
     * Animation fraction in [0, 1]. It sets the ring rotation, the dot positions and the dot
     * twinkle.
     */
    private var sweep = 0f
    private var anim: ValueAnimator? = null
    private var kind: IdHonorBadgeView.Kind = IdHonorBadgeView.Kind.NONE
    private var tier: AppTier = AppTier.FREE

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun bind(ctx: Context) {
        bindKind(MemberTierGate.honorKind(ctx), MemberTierGate.resolve(ctx))
    }

    fun bindKind(k: IdHonorBadgeView.Kind, t: AppTier = AppTier.FREE) {
        kind = k
        tier = t
        visibility = VISIBLE
        // Restarting here makes the loop speed follow the new tier. While detached,
        // onAttachedToWindow starts the loop instead.
        if (isAttachedToWindow) startLoop()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it no longer invalidates a view that is off screen.
        anim?.cancel()
        anim = null
        super.onDetachedFromWindow()
    }

    private fun startLoop() {
        // Cancels any running loop first, so at most one animator updates sweep.
        anim?.cancel()
        // Tiers with an ordinal at or above SVIP take 1.8 s per turn. Lower tiers take 2.8 s.
        val dur = if (tier.ordinal >= AppTier.SVIP.ordinal) 1800L else 2800L
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = dur
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                sweep = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val d = resources.displayMetrics.density
        // Leaves a 2.2 dp margin. For example, a 48x40 px view at density 2 gives r = 20 - 4.4 =
        // 15.6.
        val r = (min(w, h) / 2f) - 2.2f * d
        // Views too small for a ring radius of 6 px draw nothing.
        if (r < 6f) return
        val cx = w / 2f
        val cy = h / 2f
        val acc = accent()
        val accTop = accent2()

        glow.apply {
            strokeWidth = 5.5f * d
            // Keeps the accent's RGB with alpha byte 0x44 and fades it to transparent from the
            // top-left to the bottom-right corner.
            shader = android.graphics.LinearGradient(
                0f, 0f, w, h,
                intArrayOf((0x44000000 or (acc and 0x00FFFFFF)), 0),
                null,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, r + 1.6f * d, glow)

        ring.apply {
            strokeWidth = 2.15f * d
            shader = SweepGradient(
                cx, cy,
                intArrayOf(acc, accTop, 0xFFFFFFFF.toInt(), acc),
                floatArrayOf(0f, 0.35f, 0.62f, 1f)
            )
        }
        // The rotation applies only to the ring draw. One animator cycle gives one full turn.
        canvas.save()
        canvas.rotate(360f * sweep, cx, cy)
        canvas.drawCircle(cx, cy, r, ring)
        canvas.restore()

        oval.set(cx - r, cy - r, cx + r, cy + r)
        // Clears the shader so the plain translucent color paints the inner ring.
        ring.shader = null
        ring.color = 0x66_FFFFFF.toInt()
        ring.strokeWidth = 0.7f * d
        canvas.drawCircle(cx, cy, r - 1.4f * d, ring)

        // The first matching branch wins, so kind is checked before tier. For example, LIVE gets 3
        // dots whatever the tier.
        val sparks = when {
            kind == IdHonorBadgeView.Kind.OWNER ||
                kind == IdHonorBadgeView.Kind.UVIP -> 5
            kind.name.startsWith("SVIP") -> 4
            kind == IdHonorBadgeView.Kind.LIVE ||
                kind == IdHonorBadgeView.Kind.VIP -> 3
            tier.ordinal >= AppTier.VIP.ordinal -> 3
            tier.ordinal >= AppTier.PREMIUM.ordinal -> 2
            else -> 0
        }
        var i = 0
        while (i < sparks) {
            // Dots are evenly spaced and ride the sweep. With 4 dots at sweep 0.25, they sit at
            // 90, 180, 270 and 360 degrees.
            val ang = Math.toRadians(360.0 * sweep + i * (360.0 / sparks))
            val px = (cx + cos(ang) * r).toFloat()
            val py = (cy + sin(ang) * r).toFloat()
            // tw stays in [0.4, 1]. The i-radian phase offset makes the dots twinkle out of step,
            // and the resulting alpha spans 144 to 240.
            val tw = 0.4f + 0.6f * ((sin(Math.PI * 2 * sweep + i) + 1) / 2f).toFloat()
            spark.color = 0xFFFFFFFF.toInt()
            spark.alpha = (80 + (160 * tw)).toInt()
            canvas.drawCircle(px, py, 1.15f * d, spark)
            i++
        }
        spark.alpha = 255
    }

    /**
     * This when has no else branch, so every Kind needs its own entry here.
     */
    private fun accent(): Int = when (kind) {
        IdHonorBadgeView.Kind.OWNER -> 0xFFFF1744.toInt()
        IdHonorBadgeView.Kind.UVIP -> 0xFFFF00E5.toInt()
        IdHonorBadgeView.Kind.HVIP -> 0xFF00E5FF.toInt()
        IdHonorBadgeView.Kind.MVIP -> 0xFFFF2BD6.toInt()
        IdHonorBadgeView.Kind.XVIP -> 0xFFFFD700.toInt()
        IdHonorBadgeView.Kind.SVIP5 -> 0xFFFFD700.toInt()
        IdHonorBadgeView.Kind.SVIP4 -> 0xFFFF8A80.toInt()
        IdHonorBadgeView.Kind.SVIP3 -> 0xFFE040FB.toInt()
        IdHonorBadgeView.Kind.SVIP2 -> 0xFF82B1FF.toInt()
        IdHonorBadgeView.Kind.SVIP1 -> 0xFF69F0AE.toInt()
        IdHonorBadgeView.Kind.AGENT -> 0xFF69F0AE.toInt()
        IdHonorBadgeView.Kind.VIP -> 0xFFFFD54A.toInt()
        IdHonorBadgeView.Kind.PREMIUM -> 0xFFB26BFF.toInt()
        IdHonorBadgeView.Kind.ADMIN -> 0xFFFF1744.toInt()
        IdHonorBadgeView.Kind.ELDER -> 0xFFFFB74D.toInt()
        IdHonorBadgeView.Kind.OFFICER -> 0xFF82B1FF.toInt()
        IdHonorBadgeView.Kind.RESPECTIVE -> 0xFF00E5FF.toInt()
        IdHonorBadgeView.Kind.SUPPORTER -> 0xFF00FF88.toInt()
        IdHonorBadgeView.Kind.LIVE -> 0xFFFF3D5A.toInt()
        IdHonorBadgeView.Kind.NONE -> 0xFF90A4AE.toInt()
    }

    /**
     * Only OWNER and UVIP get a second color. Every other kind uses white for this stop.
     */
    private fun accent2(): Int = when (kind) {
        IdHonorBadgeView.Kind.OWNER -> 0xFFFFD700.toInt()
        IdHonorBadgeView.Kind.UVIP -> 0xFF00E5FF.toInt()
        else -> 0xFFFFFFFF.toInt()
    }
}
