/*
 * Queues unlocked achievements and shows them one at a time as full-screen translucent dialogs on
 * the main thread. showQueue appends items and calls pump. pump takes the next item only when
 * nothing is showing, then posts present to the main looper. present builds the banner and card,
 * plays a tone, animates the entrance and sets a timed fade-out. The dialog's dismiss listener
 * clears the showing flag and calls pump again, so the queue drains one dialog after another.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayDeque
import kotlin.random.Random

/**
 * Achievement unlock celebration: unlocked achievements are queued and shown one
 * at a time as a full-screen dialog with a style-specific entrance animation,
 * sound effect, rarity-coloured card and XP line. Tapping dismisses it; otherwise
 * it fades out on its own.
 */
object AchievementUnlockOverlay {

    /**
     * Each style sets the card's starting pose, its entrance animation, the banner text and the
     * tone.
     */
    private enum class Style { FIREBALL, BOOM, SLIDE, SPIN, COMET }

    /**
     * Holds the dialog now on screen; the dismiss listener sets it back to null.
     */
    private var active: Dialog? = null
    /**
     * True from the moment an item is polled until its dialog is dismissed or fails to show. It is
     * changed under the queue lock, which keeps more than one dialog from opening at once.
     */
    @Volatile private var showing = false
    /**
     * Main-looper handler. Presentation and the auto-dismiss timer run through it, so showQueue
     * can be called from any thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * FIFO of pending achievements. It is also the lock that guards showing.
     */
    private val queue = ArrayDeque<AchievementDef>()

    /**
     * Items are appended in order. If a dialog is already up, they wait until its dismiss listener
     * pumps again. An empty list returns without pumping.
     */
    fun showQueue(activity: Activity, items: List<AchievementDef>) {
        if (items.isEmpty()) return
        synchronized(queue) { for (it in items) queue.addLast(it) }
        pump(activity)
    }
    fun show(activity: Activity, item: AchievementDef) { showQueue(activity, listOf(item)) }

    /**
     * The finishing check comes before polling, so the queue keeps its items. Polling and setting
     * showing happen in one synchronized block, so two callers cannot both take an item.
     */
    private fun pump(activity: Activity) {
        if (activity.isFinishing) return
        val next: AchievementDef
        synchronized(queue) {
            if (showing) return
            next = queue.pollFirst() ?: return
            showing = true
        }
        ui.post {
            // The activity can finish between the post and the run. Resetting showing lets a later
            // pump continue, but the item already polled is not put back.
            if (activity.isFinishing) { synchronized(queue) { showing = false }; return@post }
            present(activity, next)
        }
    }

    // Rare and above (or super) get the fireball; uncommon gets the comet;
    // everything else picks boom or spin from the achievement id.
    private fun pickStyle(a: AchievementDef): Style {
        val r = a.rarity.lowercase()
        // Worked example for the else branch: an id whose hashCode is -7 gives abs 7, and 7 % 2 is
        // 1, so SPIN. Int.MIN_VALUE stays negative after abs but is even, so it gives BOOM.
        return when {
            a.isSuper || r == "mythic" || r == "ultra" || r == "legendary" || r == "epic" || r == "rare" ->
                Style.FIREBALL
            r == "uncommon" -> Style.COMET
            else -> if (Math.abs(a.id.hashCode()) % 2 == 0) Style.BOOM else Style.SPIN
        }
    }

    /**
     * Runs on the main thread through pump's post. Its run ends when the dialog is dismissed,
     * which pumps the next item. If show throws, showing is only reset.
     */
    private fun present(activity: Activity, a: AchievementDef) {
        val isEn = LanguageManager.isEnglish(activity)
        val density = activity.resources.displayMetrics.density
        val r = a.rarity.lowercase()
        val style = pickStyle(a)
        // A failing store lookup falls back to the rarity colours.
        val sevegun = try { GiftUnlockStore.isSevegunUnlocked(activity) } catch (_: Exception) { false }
        val rainbowColors = intArrayOf(0xFFFF0040.toInt(), 0xFFFF7A00.toInt(), 0xFFFFE600.toInt(), 0xFF00FF66.toInt(), 0xFF00E5FF.toInt(), 0xFF4D7CFF.toInt(), 0xFFFF00E5.toInt())
        // The rainbow colour is picked once, when the dialog opens, and stays fixed. For example,
        // at 1000 ms, 1000 / 200 = 5 and 5 % 7 = 5, so index 5 is used.
        val accent = if (sevegun) rainbowColors[((System.currentTimeMillis() / 200L) % rainbowColors.size).toInt()] else when (r) {
            "mythic" -> 0xFFFFD700.toInt()
            "ultra" -> 0xFFFFD700.toInt()
            "legendary" -> 0xFFFF6B35.toInt()
            "epic" -> 0xFFB026FF.toInt()
            "rare" -> 0xFF00E5FF.toInt()
            else -> 0xFF00FF88.toInt()
        }
        // isSuper, mythic and ultra share the same label. The rarity is checked here after
        // lowercasing, so "Epic" and "epic" match alike.
        val tier = when {
            a.isSuper || r == "mythic" || r == "ultra" -> if (isEn) "SUPER UNLOCK" else "سوپر آنلاک"
            r == "legendary" -> if (isEn) "LEGENDARY" else "افسانه\u200cای"
            r == "epic" -> if (isEn) "EPIC" else "حماسی"
            r == "rare" -> if (isEn) "RARE · FIREBALL" else "نادر · آتش\u200cگلوله"
            else -> if (isEn) "ACHIEVEMENT" else "دستاورد"
        }

        val title = if (isEn) a.titleEn else a.titleFa
        val why = if (isEn)
            "Unlocked because: ${a.descEn} — keep going!"
        else
            "آفرین — چون ${a.descFa} این باز شد. ادامه بده!"
        // Premium members see their XP and the uppercased rarity. Others get the hint text from
        // UserProgressStore, and the inline fallback appears only if that call throws.
        val premium = try { UserProgressStore.isPremiumMember(activity) } catch (_: Exception) { false }
        val xpLine = if (premium) (if (isEn) "+${a.xp} XP → Level ID · ${r.uppercase()}" else "+${a.xp} XP → Level ID · ${r.uppercase()}")
                     else (try { UserProgressStore.xpBankHint(activity, isEn) } catch (_: Exception) {
                            if (isEn) "+${a.xp} XP stored for Premium → Level ID"
                            else "+${a.xp} XP ذخیره — با Premium به Level ID"
                     })

        // Sound effect matched to the style (and to the rarity for SLIDE).
        try {
            // Any exception from TonePack is swallowed, so a failed sound never stops the overlay.
            val tone = when (style) {
                Style.FIREBALL -> "ember"
                Style.COMET    -> "comet"
                Style.BOOM     -> "vip_fanfare"
                Style.SPIN     -> "laser_zip"
                Style.SLIDE -> when (r) {
                    "mythic", "ultra", "legendary" -> "vip_fanfare"
                    "epic"  -> "pass_ping"
                    "rare"  -> "neon_pulse"
                    else    -> "soft_chime"
                }
            }
            TonePack.play(activity, tone)
        } catch (_: Exception) { }

        // Rounds dp to the nearest pixel. For example, with density 2.75, dp(18) = 49.5 + 0.5 =
        // 50.
        fun dp(v: Int) = (v * density + 0.5f).toInt()

        // Fills the whole screen. Its click listener, set below, dismisses on a tap anywhere,
        // including on the card.
        val root = FrameLayout(activity).apply {
            setBackgroundColor(0x88050811.toInt())   // dim the background
            isClickable = true
        }

        // Falling fireballs ride the whole screen (beneath the card).
        if (style == Style.FIREBALL) {
            // It is added before the banner and the card. FrameLayout draws children in the order
            // they are added, so the fireballs fall behind both.
            val canvas = FireballCanvas(activity).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
            root.addView(canvas)
        }

        // ── Emoji banner above the card ──
        val fx = TextView(activity).apply {
            text = when (style) {
                Style.FIREBALL -> "🔥  FIREBALL  🔥"
                Style.COMET    -> "✨💫✨"
                Style.BOOM     -> "💥🌟💥"
                Style.SPIN     -> "🌀⚡🌀"
                Style.SLIDE    -> "🎯✨"
            }
            textSize = if (style == Style.FIREBALL) 22f else 28f
            setTextColor(if (style == Style.FIREBALL) 0xFFFF6A00.toInt() else 0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            alpha = 0f; setShadowLayer(18f, 0f, 0f, 0xFFFF3300.toInt())
            // -2 is WRAP_CONTENT. The banner sits 36dp from the top, above the card.
            layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            (layoutParams as FrameLayout.LayoutParams).topMargin = dp(36)
        }

        // ── the celebration card ──
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = 22f * density
                // Glassy card with rarity rim-light.
                colors = intArrayOf(0xF0281410.toInt(), 0xF00C1418.toInt())
                gradientType = GradientDrawable.LINEAR_GRADIENT
                orientation = GradientDrawable.Orientation.TL_BR
                setStroke(dp(3), accent)
            }
            // The card is a fixed 340dp wide and 88dp from the top, leaving room for the banner.
            // -2 lets its height wrap its rows.
            layoutParams = FrameLayout.LayoutParams(dp(340), -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(88)
            }
            elevation = 16f * density
        }

        // Pre-animation states.
        when (style) {
            // Every pose set here is undone by the matching entrance animation below, which brings
            // alpha to 1 and scale, rotation and translation back to neutral.
            Style.FIREBALL -> {
                // Drop the card in from above, tilted and small.
                card.alpha = 0f
                card.scaleX = 0.25f
                card.scaleY = 0.25f
                card.translationY = -dp(200).toFloat()
                card.rotation = -18f
            }
            Style.COMET -> { card.alpha = 0f; card.translationX = -dp(140).toFloat(); card.translationY = -dp(60).toFloat(); card.scaleX = 0.7f; card.scaleY = 0.7f }
            Style.BOOM  -> { card.alpha = 0f; card.scaleX = 0.2f; card.scaleY = 0.2f }
            Style.SPIN  -> { card.alpha = 0f; card.rotation = 180f; card.scaleX = 0.5f; card.scaleY = 0.5f }
            Style.SLIDE -> { card.alpha = 0f; card.translationX = dp(160).toFloat() }
        }

        // Label
        card.addView(TextView(activity).apply {
            text = "✦  $tier  ✦"
            setTextColor(accent); textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            letterSpacing = 0.14f
            maxLines = 1
            setShadowLayer(12f, 0f, 0f, accent)
        })

        // Icon
        card.addView(TextView(activity).apply {
            text = a.icon; textSize = 48f; gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(4))
        })

        // Title
        card.addView(TextView(activity).apply {
            text = title
            setTextColor(Color.WHITE); textSize = 19f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; maxLines = 2
            setShadowLayer(10f, 0f, 1f, 0x99000000.toInt())
        })

        // "Unlocked because" reason.
        card.addView(TextView(activity).apply {
            text = why; setTextColor(0xFFE8F0F8.toInt()); textSize = 12.5f
            gravity = Gravity.CENTER; setPadding(dp(2), dp(8), dp(2), dp(4))
            maxLines = 3
        })

        // XP row.
        card.addView(TextView(activity).apply {
            text = xpLine; setTextColor(accent); textSize = 11.5f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(dp(4), dp(4), dp(4), 0)
            maxLines = 3
        })

        // Tap-to-dismiss hint.
        card.addView(TextView(activity).apply {
            text = if (isEn) "Tap to continue →" else "بزن ادامه بده →"
            setTextColor(0xFF8FA3B4.toInt()); textSize = 10.5f; gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })

        root.addView(fx)
        root.addView(card)

        // The dismiss listener is the one place that clears showing and pumps the next item. It
        // fires whether the dialog is closed by a tap, the back key (it is cancelable) or the
        // timed fade.
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root); setCancelable(true)
            setOnDismissListener {
                active = null
                synchronized(queue) { showing = false }
                pump(activity)
            }
        }
        // Exceptions from dismiss are swallowed, so a tap on a dialog in a bad state does nothing.
        val dismiss = { try { dialog.dismiss() } catch (_: Exception) { } }
        root.setOnClickListener { dismiss() }

        active = dialog
        // If show throws, showing is reset so a later showQueue can present. Nothing is pumped
        // here, so queued items wait for that next call.
        try { dialog.show() } catch (_: Exception) { synchronized(queue) { showing = false }; return }

        // Fade the emoji banner in, then let it settle dimmer.
        fx.animate().alpha(1f).setDuration(280).withEndAction {
            fx.animate().alpha(0.35f).setDuration(1100).start()
        }.start()

        // Fire the entrance animation for the style.
        when (style) {
            // The card overshoots to 1.08 scale while falling and straightening. It then settles
            // back to 1 with a short overshoot.
            Style.FIREBALL -> card.animate().alpha(1f).scaleX(1.08f).scaleY(1.08f).translationY(0f).rotation(0f)
                .setDuration(620).setInterpolator(android.view.animation.DecelerateInterpolator())
                .withEndAction { card.animate().scaleX(1f).scaleY(1f).setDuration(200)
                    .setInterpolator(android.view.animation.OvershootInterpolator(1.4f)).start() }.start()
            Style.COMET -> card.animate().alpha(1f).translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(500).setInterpolator(android.view.animation.AccelerateDecelerateInterpolator()).start()
            Style.BOOM -> card.animate().alpha(1f).scaleX(1.12f).scaleY(1.12f).setDuration(380)
                .setInterpolator(android.view.animation.OvershootInterpolator(1.6f))
                .withEndAction { card.animate().scaleX(1f).scaleY(1f).setDuration(160).start() }.start()
            Style.SPIN -> card.animate().alpha(1f).rotation(0f).scaleX(1f).scaleY(1f).setDuration(480)
                .setInterpolator(android.view.animation.OvershootInterpolator(0.9f)).start()
            Style.SLIDE -> card.animate().alpha(1f).translationX(0f).scaleX(1f).scaleY(1f)
                .setDuration(420).setInterpolator(android.view.animation.DecelerateInterpolator()).start()
        }

        // A gentle attention pulse ~0.8s in, then auto-dismiss if the user doesn't tap.
        card.postDelayed({
            card.animate().scaleX(1.03f).scaleY(1.03f).setDuration(260).withEndAction {
                card.animate().scaleX(1f).scaleY(1f).setDuration(260)
                    .setInterpolator(android.view.animation.AccelerateDecelerateInterpolator()).start()
            }.start()
        }, 800)
        // After 5.2 s the card starts its 280 ms fade-out. A tap before then dismisses at once.
        ui.postDelayed({ scheduleDismiss(card, density, dialog, activity) }, 5200)
    }

    /**
     * Fades the card up and out, then dismisses, which triggers the listener. If dismiss throws,
     * showing is reset and pump called here instead. If starting the animation throws, it
     * dismisses straight away.
     */
    private fun scheduleDismiss(card: LinearLayout, density: Float, dialog: Dialog, activity: Activity) {
        try {
            card.animate().alpha(0f).translationY(-22f * density).scaleX(0.9f).scaleY(0.9f).setDuration(280)
                .withEndAction {
                    try { dialog.dismiss() } catch (_: Exception) { synchronized(queue) { showing = false }; pump(activity) }
                }.start()
        } catch (_: Exception) { try { dialog.dismiss() } catch (_: Exception) { } }
    }

    // ── FIREBALL: fireballs falling from the top edge, each with flickering sparks ──
    private class FireballCanvas(ctx: Context) : View(ctx) {
        /**
         * x and y are in pixels; vy is pixels per frame. life runs from 1 to 0 and scales alpha.
         * hue is a 0–1 offset into the orange range.
         */
        private data class Ball(var x: Float, var y: Float, var vy: Float, var r: Float, var life: Float, var hue: Float)
        private var balls: ArrayList<Ball> = ArrayList()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rnd = Random(System.nanoTime())
        private var tick = 0
        /**
         * The frame loop starts on attach. Removing runner on detach stops it once the dialog's
         * window goes away.
         */
        override fun onAttachedToWindow() { super.onAttachedToWindow(); postOnAnimation(runner) }
        override fun onDetachedFromWindow() { removeCallbacks(runner); super.onDetachedFromWindow() }
        /**
         * Each frame it may spawn a ball, moves and culls the balls, invalidates, and reschedules
         * itself for the next animation frame.
         */
        private val runner = object : Runnable {
            override fun run() {
                if (!isAttachedToWindow) return
                tick++
                val h = height.toFloat().coerceAtLeast(1f)
                val wd = width.toFloat().coerceAtLeast(1f)
                // Spawn a new ball above the top edge every third frame.
                if (balls.size < 14 && tick % 3 == 0) {
                    // Balls start 40–120 px above the top edge, so they enter from off-screen.
                    // Speed is 10–26 px per frame and radius 10–32 px.
                    balls.add(Ball(rnd.nextFloat() * wd, -40f - rnd.nextFloat() * 80f,
                        vy = 10f + rnd.nextFloat() * 16f, r = 10f + rnd.nextFloat() * 22f,
                        life = 1f, hue = rnd.nextFloat()))
                }
                val it = balls.iterator()
                while (it.hasNext()) {
                    val b = it.next()
                    // Fall with a slight sideways wobble while burning out.
                    b.y += b.vy
                    // Sideways drift is a sine of the frame count and x, at most 2.2 px per frame.
                    b.x += Math.sin(((tick + b.x) * 0.08f).toDouble()).toFloat() * 2.2f
                    // About 84 frames to burn out. At 10 px per frame a ball travels about 840 px,
                    // so slow balls can fade before they reach the bottom of a tall screen.
                    b.life -= 0.012f
                    // A ball is removed once it passes 60 px below the bottom edge or burns out.
                    // That caps the list near 14 with the spawn check above.
                    if (b.y > h + 60f || b.life <= 0f) it.remove()
                }
                invalidate(); postOnAnimation(this)
            }
        }
        override fun onDraw(c: Canvas) {
            for (b in balls) {
                val cx = b.x; val cy = b.y
                // Core alpha follows life. For example, life 0.5 gives 110, and it is clamped to
                // 40–255 so a dying ball stays faintly visible.
                val hot = (220 * b.life).toInt().coerceIn(40, 255)
                // The core hue spans 18–40 degrees and the outer orb 8–20, both at full value.
                val core = Color.HSVToColor(hot, floatArrayOf(18f + b.hue * 22f, 1f, 1f))
                val orb = Color.HSVToColor((160 * b.life).toInt().coerceIn(30, 200), floatArrayOf(8f + b.hue * 12f, 0.95f, 1f))
                // The glow reaches 1.6 times the radius: white at the center, then core, orb and
                // transparent. A new gradient is made for each ball on each frame.
                paint.shader = RadialGradient(cx, cy, b.r * 1.6f, intArrayOf(Color.WHITE, core, orb, Color.TRANSPARENT), floatArrayOf(0f, 0.25f, 0.55f, 1f), Shader.TileMode.CLAMP)
                c.drawCircle(cx, cy, b.r * 1.6f, paint)
                // Sparks trailing above each ball.
                spark.color = Color.argb((180 * b.life).toInt(), 255, 180, 40)
                for (i in 0 until 4) {
                    // Four sparks sway side to side with the frame count. They stack above the
                    // ball from 0.8 to 1.85 radii, each at most 4 px wide; a 10 px ball gets 1.8
                    // px sparks.
                    val ox = cx + Math.cos(((tick * 0.2f + i) * 1.1f).toDouble()).toFloat() * b.r * 0.6f
                    val oy = cy - b.r * (0.8f + i * 0.35f)
                    c.drawCircle(ox, oy, Math.min(4f, b.r * 0.18f), spark)
                }
            }
            paint.shader = null
        }
        /**
         * Declared after onDraw but set up during construction, so it exists before the first
         * draw.
         */
        private val spark = Paint(Paint.ANTI_ALIAS_FLAG)
    }
}
