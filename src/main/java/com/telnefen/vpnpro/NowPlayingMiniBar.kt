/*
 * Shows a compact now-playing bar above an activity's bottom navigation and keeps it in step with
 * PlayerHub. attach first inserts the bar through ensureView and draws it through refresh. It then
 * registers a single PlayerHub state listener per bar, guarded by a view tag, that re-runs refresh
 * on the UI thread, and removes that listener once the bar leaves its window. refresh hides the
 * bar inside UniversalPlayerActivity or when no player is active, and otherwise rebinds its texts
 * and click handlers on every call.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

object NowPlayingMiniBar {

    // View tag key marking that the state listener is already registered for the bar
    private const val TAG_HOOK = 1352736436

    fun attach(activity: Activity) {
        ensureView(activity)
        refresh(activity)
        val bar = activity.findViewById<View>(R.id.nowPlayingMini) ?: return
        // Guards against registering a second listener when attach runs again for a bar that is
        // still attached.
        if (bar.getTag(TAG_HOOK) == true) return
        bar.setTag(TAG_HOOK, true)
        // Posting to the UI thread lets refresh touch views whichever thread PlayerHub notifies
        // from, and a finishing activity is skipped.
        val hook: () -> Unit = {
            if (!activity.isFinishing) {
                activity.runOnUiThread { refresh(activity) }
            }
        }
        PlayerHub.addStateListener(hook)
        bar.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Removing the hook stops PlayerHub from holding a lambda that captures the activity,
            // and clearing the tag lets a later attach register again.
            override fun onViewDetachedFromWindow(v: View) {
                PlayerHub.removeStateListener(hook)
                v.setTag(TAG_HOOK, null)
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    fun refresh(activity: Activity) {
        val bar = activity.findViewById<View>(R.id.nowPlayingMini) ?: return

        if (activity is UniversalPlayerActivity) {
            bar.visibility = View.GONE
            return
        }

        // A player that exists but has userWantsStop set is treated as absent, so the bar hides.
        val hasPlayer = PlayerHub.player != null && !PlayerHub.userWantsStop
        if (!hasPlayer) {
            bar.visibility = View.GONE
            return
        }

        bar.visibility = View.VISIBLE
        val tvTitle = activity.findViewById<TextView>(R.id.tvMiniNowPlaying)
        val btnPlay = activity.findViewById<TextView>(R.id.btnMiniPlayPause)
        val tvLabel = activity.findViewById<TextView>(R.id.tvMiniLabel)
        val tvPulse = activity.findViewById<TextView>(R.id.tvMiniPulse)

        tvTitle?.text = PlayerHub.title.ifBlank { "Playing…" }
        tvTitle?.isSelected = true

        val playing = PlayerHub.isPlaying()
        btnPlay?.text = if (playing) "⏸" else "▶"
        tvPulse?.text = if (playing) "♪" else "♩"
        tvLabel?.text = if (playing) "NOW PLAYING · tap Player tab" else "PAUSED · tap to open Player"

        // setOnClickListener replaces the previous handler, so repeated refreshes do not stack
        // listeners; refreshing right after the toggle updates the icon immediately.
        btnPlay?.setOnClickListener {
            PlayerHub.togglePlayPause()
            refresh(activity)
        }

        activity.findViewById<TextView>(R.id.btnMiniShare)?.setOnClickListener {
            TrackShare.send(activity, PlayerHub.title, "", true)
        }

        // SINGLE_TOP with REORDER_TO_FRONT brings an existing player activity forward instead of
        // stacking another one.
        val openPlayer = View.OnClickListener {
            activity.startActivity(
                Intent(activity, UniversalPlayerActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                },
            )
        }
        bar.setOnClickListener(openPlayer)
        tvTitle?.setOnClickListener(openPlayer)
        tvLabel?.setOnClickListener(openPlayer)
        tvPulse?.setOnClickListener(openPlayer)
    }

    private fun ensureView(activity: Activity) {
        if (activity.findViewById<View>(R.id.nowPlayingMini) != null) return

        val bottom = activity.findViewById<View>(R.id.bottomNavBar) ?: return
        // Inflated without a parent, so each branch below supplies layout params matching the
        // container type.
        val mini = LayoutInflater.from(activity).inflate(R.layout.layout_now_playing_mini, null) as ViewGroup

        val parent = bottom.parent
        when (parent) {
            is RelativeLayout -> {
                val lp = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                lp.addRule(RelativeLayout.ABOVE, R.id.bottomNavBar)
                parent.addView(mini, lp)

                // Re-anchoring the scroll view above the bar keeps the bar from covering scrolled
                // content.
                activity.findViewById<View>(R.id.rootScrollView)?.let { scroll ->
                    (scroll.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                        params.addRule(RelativeLayout.ABOVE, R.id.nowPlayingMini)
                        scroll.layoutParams = params
                    }
                }
            }
            is LinearLayout -> {
                // Inserting at the nav bar's index pushes the nav bar one slot down, leaving the
                // mini bar directly above it; an index of -1 becomes 0.
                val idx = parent.indexOfChild(bottom).coerceAtLeast(0)
                parent.addView(mini, idx, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            else -> {
                // For other containers the bar is appended to the first child of the content
                // frame.
                val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
                val root = content.getChildAt(0) as? ViewGroup ?: return
                root.addView(mini, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }
}
