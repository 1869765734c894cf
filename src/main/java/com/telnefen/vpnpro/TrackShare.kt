/*
 * Builds a short plain-text message about a track and opens the system share chooser with it. The
 * wording and the chooser title depend on whether the track is being listened to or was
 * downloaded.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent

object TrackShare {

    fun send(ctx: Context, title: String, artist: String, listening: Boolean) {
        // A blank or whitespace-only title becomes "Nerd V", so the message always names
        // something.
        val safeTitle = title.trim().ifBlank { "Nerd V" }
        val safeArtist = artist.trim()

        // For example, artist " Foo " and title "Bar" give "Foo — Bar". A blank artist gives just
        // "Bar".
        val msg = when {
            safeArtist.isBlank() -> safeTitle
            else -> "$safeArtist — $safeTitle"
        }

        // listening picks the message prefix here and the chooser title below. Both variants end
        // with a line break and "Nerd V".
        val text = when {
            listening -> "دارم گوش می\u200cدم: $msg\nNerd V"
            else -> "دانلود کردم: $msg\nNerd V"
        }

        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, text)

        ctx.startActivity(
            Intent.createChooser(
                send,
                if (listening) "اشتراک پخش" else "اشتراک دانلود"
            )
        )
    }
}
