/*
 * Shows one of two social cards, Telegram or Instagram, chosen by a string extra passed through
 * launch, with every label set in code in English or Persian. onCreate reads the language once
 * from LanguageManager and the focus once from the intent. It switches the visibility of the two
 * cards, then fills the titles, handles and button texts for both cards, even though only one is
 * visible. The open buttons hand off to LicenseStore helpers. The copy buttons put a handle on the
 * clipboard and confirm with a toast.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SocialHubActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FOCUS = "social_focus"
        const val FOCUS_TELEGRAM = "telegram"
        const val FOCUS_INSTAGRAM = "instagram"

        /**
         * Callers pass FOCUS_TELEGRAM or FOCUS_INSTAGRAM; any other value still opens the Telegram
         * card.
         */
        fun launch(ctx: Context, focus: String) {
            val i = Intent(ctx, SocialHubActivity::class.java)
                .putExtra(EXTRA_FOCUS, focus)
            // Starting an activity from a non-Activity context, such as an application context,
            // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_hub)
        // Read only once here, so a language change made while this screen is open shows only
        // after it is recreated.
        val en = LanguageManager.isEnglish(this)
        // Lowercased so a value such as "Instagram" still matches FOCUS_INSTAGRAM; a missing extra
        // becomes empty.
        val focus = intent.getStringExtra(EXTRA_FOCUS)?.lowercase() ?: ""
        // Anything other than the Instagram focus shows the Telegram page
        val showInstagram = focus == FOCUS_INSTAGRAM

        findViewById<TextView>(R.id.btnSocialClose).setOnClickListener { finish() }

        val cardTelegram = findViewById<LinearLayout>(R.id.cardTelegram)
        val cardInstagram = findViewById<LinearLayout>(R.id.cardInstagram)
        // Exactly one card is visible, and GONE also takes the hidden card out of the layout.
        cardTelegram.visibility = if (showInstagram) View.GONE else View.VISIBLE
        cardInstagram.visibility = if (showInstagram) View.VISIBLE else View.GONE

        // The platform is checked first and the language second inside it, so the four branches
        // cover every pair of platform and language.
        findViewById<TextView>(R.id.tvSocialTitle).text = when {
            showInstagram && en -> "Instagram"
            showInstagram -> "صفحه اینستاگرام"
            en -> "Telegram"
            else -> "صفحه تلگرام"
        }

        findViewById<TextView>(R.id.tvSocialSub).text = when {
            showInstagram && en -> "Follow @example_insta"
            showInstagram -> "فالو کن · @example_insta"
            en -> "Join @example_channel"
            else -> "جوین شو · @example_channel"
        }

        // Both cards get their text whatever the focus, though only the visible one is seen.
        findViewById<TextView>(R.id.tvTelegramHandle).text = "@example_channel"
        findViewById<TextView>(R.id.tvTelegramBody).text = if (en) {
            "Channel @example_channel\nBot @ExampleVpn_Bot\nOwner @example_owner"
        } else {
            "کانال @example_channel\nربات @ExampleVpn_Bot\nتلگرام Owner @example_owner"
        }
        findViewById<Button>(R.id.btnJoinTelegram).text =
            if (en) "Join channel @example_channel" else "جوین کانال @example_channel"
        findViewById<Button>(R.id.btnOpenTelegramBot).text =
            if (en) "Open bot @ExampleVpn_Bot" else "ربات @ExampleVpn_Bot"
        findViewById<Button>(R.id.btnOpenTelegramOwner).text =
            if (en) "Owner Telegram @example_owner" else "تلگرام Owner @example_owner"
        findViewById<Button>(R.id.btnCopyTelegram).text =
            if (en) "Copy Telegram ID" else "کپی آیدی تلگرام"

        findViewById<TextView>(R.id.tvInstagramHandle).text = "@example_insta"
        findViewById<TextView>(R.id.tvInstagramBody).text = if (en) {
            "Follow the Instagram page for behind-the-scenes, teasers and new NERD_V builds."
        } else {
            "پیج اینستاگرام را فالو کن تا پشت‌صحنه، تیزر و خبر نسخه جدید NERD_V را ببینی."
        }
        findViewById<Button>(R.id.btnFollowInstagram).text =
            if (en) "Follow Instagram @example_insta" else "فالو اینستاگرام @example_insta"
        findViewById<Button>(R.id.btnCopyInstagram).text =
            if (en) "Copy Instagram ID" else "کپی آیدی اینستاگرام"

        findViewById<TextView>(R.id.tvSocialHint).text = if (en) {
            "Feedback and Report a problem still open WhatsApp +44 7700900000."
        } else {
            "فیدبک و گزارش مشکل همچنان واتساپ +44 7700900000 را باز می‌کند."
        }

        // Each open action goes to LicenseStore with this activity as the context.
        findViewById<Button>(R.id.btnJoinTelegram).setOnClickListener {
            LicenseStore.openTelegram(this)
        }
        findViewById<Button>(R.id.btnOpenTelegramBot).setOnClickListener {
            LicenseStore.openTelegramBot(this)
        }
        findViewById<Button>(R.id.btnOpenTelegramOwner).setOnClickListener {
            LicenseStore.openTelegramOwner(this)
        }
        findViewById<Button>(R.id.btnFollowInstagram).setOnClickListener {
            LicenseStore.openInstagram(this)
        }

        // The copy buttons put the handle itself, with its @ sign, on the clipboard.
        findViewById<Button>(R.id.btnCopyTelegram).setOnClickListener {
            copyText("@example_channel", if (en) "Telegram ID copied" else "آیدی تلگرام کپی شد")
        }
        findViewById<Button>(R.id.btnCopyInstagram).setOnClickListener {
            copyText("@example_insta", if (en) "Instagram ID copied" else "آیدی اینستاگرام کپی شد")
        }
    }

    /**
     * Replaces the primary clip with plain text labeled nerd_v_social, then shows a short toast
     * with the given message.
     */
    private fun copyText(value: String, toast: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("nerd_v_social", value))
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
    }
}
