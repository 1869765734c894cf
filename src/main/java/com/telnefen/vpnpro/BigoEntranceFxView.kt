/*
 * Plays a one-shot intro over its parent: a darkened radial veil with orbiting sparks, drawn by a
 * nested view, under a banner holding a tier line, an honor badge, an optional crown and an
 * @handle. Either playNamed or play fills the banner from its arguments or from stored profile and
 * tier lookups. Each then sets the accent on the texts and the sparks and calls runEntrance.
 * runEntrance drives one 3.4 s animator whose progress t sets both the banner alpha and the spark
 * positions. When that animator ends or is cancelled, the view goes GONE and the caller's callback
 * runs.
 */
package com.telnefen.vpnpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * BIGO-style stage intro for LIVE rooms.
 *
 * One-shot sequence (~3.4s): dark radial veil → sparks → handle + crown +
 * honor badge banner that fades in and out.
 */
class BigoEntranceFxView @JvmOverloads constructor(
    context: Context,
    attrs: android.util.AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Added first in init, so it fills the whole view and sits below the banner; its t and accent
     * are pushed in from runEntrance and the play methods.
     */
    private val sparks = SparkLayer(context)
    private val badge = IdHonorBadgeView(context)
    private val crown = PremiumCrownView(context)
    private val handleTv = TextView(context)
    private val tagTv = TextView(context)
    private val banner = LinearLayout(context)

    /**
     * The one running entrance, kept so a new play call or a detach can cancel it.
     */
    private var anim: ValueAnimator? = null
    private var accent: Int = 0xFFFFD700.toInt()

    init {
        // Hidden until runEntrance shows it; the end listener hides it again.
        visibility = View.GONE
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // Takes no clicks, focus or accessibility role, so it acts only as a visual overlay.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        addView(sparks, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val d = resources.displayMetrics.density
        banner.orientation = LinearLayout.VERTICAL
        banner.gravity = Gravity.CENTER_HORIZONTAL
        // Padding is given in dp and scaled by density, e.g. 18 dp becomes 36 px at density 2.0.
        banner.setPadding((18 * d).toInt(), (12 * d).toInt(), (18 * d).toInt(), (14 * d).toInt())

        tagTv.setTextColor(0xFFFFF8E1.toInt())
        tagTv.textSize = 11f
        tagTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
        tagTv.gravity = Gravity.CENTER
        banner.addView(tagTv)

        // The badge and the handle label are both centred in this one FrameLayout, so the handle
        // is drawn on top of the badge in a row fixed at 34 dp high.
        val idRow = android.widget.FrameLayout(context)
        idRow.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, (34 * d).toInt()
        )
        badge.layoutParams = android.widget.FrameLayout.LayoutParams(
            BigoLiveKit.honorWidthPx(context),
            BigoLiveKit.honorHeightPx(context),
            Gravity.CENTER
        )
        idRow.addView(badge)

        val idLabel = LinearLayout(context)
        idLabel.orientation = LinearLayout.HORIZONTAL
        idLabel.gravity = Gravity.CENTER_VERTICAL
        idLabel.layoutParams = android.widget.FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER
        )
        val crownSize = (22 * d).toInt()
        crown.layoutParams = LinearLayout.LayoutParams(crownSize, crownSize).apply {
            marginEnd = (6 * d).toInt()
        }
        // Hidden by default; playNamed always shows the crown, while play shows it only when
        // BigoLiveKit.showCrown(kind, tier) is true.
        crown.visibility = View.GONE
        idLabel.addView(crown)

        handleTv.setTextColor(0xFFFFF8E1.toInt())
        handleTv.textSize = 15f
        handleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
        idLabel.addView(handleTv)
        idRow.addView(idLabel)
        banner.addView(idRow)

        val bp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        bp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        bp.topMargin = (72 * d).toInt()
        addView(banner, bp)
    }

    /**
     * Play the entrance for an explicit handle and tier label instead of
     * the stored user profile.
     */
    fun playNamed(nick: String, label: String, onEnd: (() -> Unit)? = null) {
        // Matching is on the upper-cased label, so "svip 2" gives SVIP2; bare "SVIP" gives SVIP1,
        // "PREM" is an alias of PREMIUM, and any other text, including extra spaces, falls back to
        // VIP.
        val kind = when (label.uppercase()) {
            "SVIP 1"  -> IdHonorBadgeView.Kind.SVIP1
            "SVIP 2"  -> IdHonorBadgeView.Kind.SVIP2
            "SVIP 3"  -> IdHonorBadgeView.Kind.SVIP3
            "SVIP 4"  -> IdHonorBadgeView.Kind.SVIP4
            "SVIP 5"  -> IdHonorBadgeView.Kind.SVIP5
            "SVIP"    -> IdHonorBadgeView.Kind.SVIP1
            "UVIP"    -> IdHonorBadgeView.Kind.UVIP
            "VIP"     -> IdHonorBadgeView.Kind.VIP
            "PREMIUM" -> IdHonorBadgeView.Kind.PREMIUM
            "PREM"    -> IdHonorBadgeView.Kind.PREMIUM
            else      -> IdHonorBadgeView.Kind.VIP
        }
        // Only one leading @ is stripped before one is added, so "bob" and "@bob" both show
        // "@bob".
        handleTv.text = "@" + nick.removePrefix("@")
        tagTv.text = "$label  ·  welcome"
        // Accent and crown tone are always reset to gold here. The label row padding is not
        // touched, so it keeps whatever the last play call set.
        accent = 0xFFFFD700.toInt()
        handleTv.setTextColor(accent)
        // The glow uses an 8 dp radius with no offset, in the text colour.
        handleTv.setShadowLayer(
            8f * resources.displayMetrics.density, 0f, 0f, accent
        )
        tagTv.setTextColor(accent)
        badge.bindKind(kind)
        crown.visibility = View.VISIBLE
        crown.setTierTone(0xFFFFD700.toInt())
        crown.startLoop()
        sparks.accent = accent
        runEntrance(onEnd)
    }

    /** Plays the entrance for the user profile and tier stored for [ctx]. */
    fun play(ctx: Context, onEnd: (() -> Unit)? = null) {
        val kind = MemberTierGate.chatHonorKind(ctx)
        val tier = MemberTierGate.resolve(ctx)
        // A blank or whitespace-only user id shows as "@guest".
        handleTv.text = "@" + UserProfileStore.getUserId(ctx).ifBlank { "guest" }
        val tierLabel = MemberTierGate.label(ctx, LanguageManager.isEnglish(ctx))
        tagTv.text = "$tierLabel  ·  entered LIVE"
        accent = IdAccent.color(ctx)
        handleTv.setTextColor(accent)
        handleTv.setShadowLayer(
            8f * resources.displayMetrics.density, 0f, 0f, accent
        )
        tagTv.setTextColor(accent)
        badge.bindKind(kind)
        // Whether a badge is shown picks the same start and end padding for the label row. That
        // row is the idLabel LinearLayout from init.
        val hasHonor = kind != IdHonorBadgeView.Kind.NONE
        (handleTv.parent as? LinearLayout)?.setPadding(
            BigoLiveKit.honorPadStartPx(ctx, hasHonor), 0,
            BigoLiveKit.honorPadStartPx(ctx, hasHonor), 0
        )
        if (BigoLiveKit.showCrown(kind, tier)) {
            crown.visibility = View.VISIBLE
            crown.setTierTone(BigoLiveKit.crownTone(kind, tier))
            crown.startLoop()
        } else {
            crown.visibility = View.GONE
        }
        sparks.accent = accent
        runEntrance(onEnd)
    }

    /**
     * Resets the overlay to visible and starts the banner at 82% scale and zero alpha, then pops
     * it in over 380 ms. It then starts the 3.4 s main animator that owns both the fade and the
     * sparks.
     */
    private fun runEntrance(onEnd: (() -> Unit)?) {
        // Cancelling an earlier run still calls its onAnimationEnd, so that run's onEnd callback
        // fires. It runs first, so the GONE it sets does not hide this run.
        anim?.cancel()
        visibility = View.VISIBLE
        this.alpha = 1f
        banner.alpha = 0f
        banner.scaleX = 0.82f
        banner.scaleY = 0.82f
        // This animator and the update listener below both write banner.alpha during the first 380
        // ms.
        banner.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(380L).start()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3400L
            // With factor 1.15, t = 1 − (1 − x)^2.3, so t reaches 0.12 at about 184 ms and 0.78 at
            // about 1.64 s. The banner therefore holds full alpha only for that stretch and fades
            // over the last 1.76 s.
            interpolator = DecelerateInterpolator(1.15f)
            addUpdateListener { va ->
                val t = va.animatedValue as Float
                sparks.t = t
                sparks.invalidate()
                // Ramps up over t 0 to 0.12, holds at 1, then ramps down from 0.78 to 1; e.g. t =
                // 0.89 gives 0.11 / 0.22 = 0.5. SparkLayer repeats the same curve, so both must
                // change together.
                val fade = when {
                    t < 0.12f -> t / 0.12f
                    t > 0.78f -> ((1f - t) / 0.22f).coerceAtLeast(0f)
                    else -> 1f
                }
                banner.alpha = fade
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    // Runs on a natural end and on cancel alike, so every run's onEnd fires once.
                    visibility = View.GONE
                    onEnd?.invoke()
                }
            })
            start()
        }
    }

    /**
     * Cancelling here also fires the end listener, which hides the view and calls any pending
     * onEnd.
     */
    override fun onDetachedFromWindow() {
        anim?.cancel()
        anim = null
        super.onDetachedFromWindow()
    }

    /**
     * Has no animator of its own; it redraws only when the parent sets t and calls invalidate.
     */
    private class SparkLayer(ctx: Context) : View(ctx) {
        var t: Float = 0f
        var accent: Int = 0xFFFFD700.toInt()
        private val veil = Paint(Paint.ANTI_ALIAS_FLAG)
        private val spark = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Skips drawing while either side is under 8 px, e.g. before layout.
            if (w < 8f || h < 8f) return
            val d = resources.displayMetrics.density
            val fade = when {
                t < 0.12f -> t / 0.12f
                t > 0.78f -> ((1f - t) / 0.22f).coerceAtLeast(0f)
                else -> 1f
            }
            // Dark radial veil centred above the banner
            veil.shader = RadialGradient(
                w / 2f, h * 0.28f, minOf(w, h) * 0.55f,
                intArrayOf((0xB4 * fade).toInt() shl 24, 0),
                null, Shader.TileMode.CLAMP
            )
            // A new RadialGradient is built each frame, centred at 28% of the height with radius
            // 55% of the shorter side. It runs from black at alpha 0xB4 × fade to transparent,
            // e.g. alpha 90 at fade 0.5.
            canvas.drawRect(0f, 0f, w, h, veil)

            // Tight burst from the pill centreline, not the viewport
            val cx = w / 2f
            // The burst centre is 22% down the view plus 27 dp.
            val cy = h * 0.22f + 27f * d
            val n = 28
            for (i in 0 until n) {
                // The 28 sparks are evenly spaced, and the whole ring turns by t × 6.2 rad, just
                // under one full turn over the run.
                val a = (i.toFloat() / n) * Math.PI * 2.0 + t * 6.2
                // The ring radius grows from 28 dp at t = 0 to 118 dp at t = 1.
                val radius = (t * 90f + 28f) * d
                // 0.3 + 0.7·sin ranges from −0.4 to 1 and is clamped to 0.2–1, so a spark never
                // vanishes and its radius stays between 1.56 and 3 dp.
                val tw = (0.3f + 0.7f * Math.sin(((t * 12 + i).toDouble())).toFloat())
                    .coerceIn(0.2f, 1f)
                // Even indices take the accent and odd ones white.
                spark.color = if (i % 2 == 0) accent else Color.WHITE
                // Set after the colour, because setting the colour also resets alpha; e.g. fade 1
                // with tw 0.5 gives 100.
                spark.alpha = (200 * fade * tw).toInt().coerceIn(0, 255)
                // The y offset is scaled by 0.42, which flattens the ring into a wide ellipse.
                canvas.drawCircle(
                    (cx + kotlin.math.cos(a) * radius).toFloat(),
                    (cy + kotlin.math.sin(a) * radius * 0.42f).toFloat(),
                    (1.2f + 1.8f * tw) * d, spark
                )
            }
            // Puts the shared paint back to opaque after the loop.
            spark.alpha = 255
        }

        init { setLayerType(LAYER_TYPE_HARDWARE, null) }
    }
}
