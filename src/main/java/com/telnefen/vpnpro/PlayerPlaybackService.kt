package com.telnefen.vpnpro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground media-playback service that keeps PlayerHub's player going without a screen. Its
 * notification shows what plays, with previous, play/pause, next and stop.
 */
class PlayerPlaybackService : Service() {

    companion object {
        private const val CHANNEL_ID = "player_playback"
        private const val NOTIFICATION_ID = 5801
        private const val ACTION_PREV = "com.telnefen.vpnpro.player.PREV"
        private const val ACTION_TOGGLE = "com.telnefen.vpnpro.player.TOGGLE"
        private const val ACTION_NEXT = "com.telnefen.vpnpro.player.NEXT"
        private const val ACTION_STOP = "com.telnefen.vpnpro.player.STOP"

        /**
         * The context PlayerHub plays next items, alternates and resolved streams with. start() sets
         * it before starting the service, so it is there even when the service cannot start.
         */
        @Volatile
        var appContext: Context? = null

        @Volatile
        private var running = false

        fun start(ctx: Context, title: String, isVideo: Boolean) {
            appContext = ctx.applicationContext
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, PlayerPlaybackService::class.java)
                    .putExtra("title", title)
                    .putExtra("video", isVideo),
            )
        }

        /** Only stops the service; PlayerHub.stopAndRelease, which calls this, releases the player. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PlayerPlaybackService::class.java))
        }

        fun refreshNotification(ctx: Context) {
            if (!running) return
            ctx.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, build(ctx, PlayerHub.title, PlayerHub.isVideo))
        }

        private fun build(ctx: Context, title: String, isVideo: Boolean): Notification {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW),
                )
            }
            val playing = PlayerHub.isPlaying()
            val open = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, UniversalPlayerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(title.ifBlank { "Player" })
                .setContentText((if (isVideo) "Video" else "Audio") + " · " + if (playing) "Playing" else "Paused")
                .setContentIntent(open)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Prev", action(ctx, ACTION_PREV, 1))
                .addAction(
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "Pause" else "Play",
                    action(ctx, ACTION_TOGGLE, 2),
                )
                .addAction(android.R.drawable.ic_media_next, "Next", action(ctx, ACTION_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action(ctx, ACTION_STOP, 4))
            return NotifyBrand.apply(ctx, builder).build()
        }

        private fun action(ctx: Context, action: String, code: Int): PendingIntent =
            PendingIntent.getService(
                ctx, code,
                Intent(ctx, PlayerPlaybackService::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        appContext = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREV -> PlayerHub.playPrev()
            ACTION_TOGGLE -> PlayerHub.togglePlayPause()
            ACTION_NEXT -> PlayerHub.playNext()
            ACTION_STOP -> {
                PlayerHub.stopAndRelease(this)
                return START_NOT_STICKY
            }
        }
        val n = build(
            this,
            intent?.getStringExtra("title") ?: PlayerHub.title,
            intent?.getBooleanExtra("video", PlayerHub.isVideo) ?: PlayerHub.isVideo,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
