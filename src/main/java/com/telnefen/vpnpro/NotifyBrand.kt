/*
 * Sets a fixed small icon on a notification builder and, when it can be rendered, a large icon
 * drawn from the launcher drawable. apply returns the same builder so that calls can be chained.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import kotlin.ranges.coerceAtLeast

/** Consistent notification small icon + large bitmap (app launcher). */
object NotifyBrand {
    fun apply(ctx: Context, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        builder.setSmallIcon(R.drawable.ic_stat_notify)
        largeIcon(ctx)?.let { builder.setLargeIcon(it) }
        return builder
    }

    private fun largeIcon(ctx: Context): Bitmap? = try {
        val d: Drawable = ContextCompat.getDrawable(ctx, R.drawable.ic_launcher) ?: return null
        val wrapped = DrawableCompat.wrap(d.mutate())
        // 48 dp in pixels: density 2.0 gives 96, and density 0.75 gives 36, which is raised to 48.
        val w = (48 * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(48)
        val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        wrapped.setBounds(0, 0, w, w)
        wrapped.draw(c)
        bmp
    } catch (_: Exception) {
        null
    }
}
