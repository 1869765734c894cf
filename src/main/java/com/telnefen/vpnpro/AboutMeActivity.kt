/*
 * Builds an about screen that keeps no state of its own. On creation it inflates the layout and
 * fills the story view with mission and terms text picked by the current language, followed by
 * fixed English and Persian narratives. It then sets fixed version and signature lines. Each
 * button or tile hands its click to a helper object or starts another activity, and the back
 * control closes the screen.
 */
package com.telnefen.vpnpro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * درباره من — قصه سازنده، وعده پشتیبانی و بهبود مستمر.
 */
class AboutMeActivity : AppCompatActivity() {

    /**
     * setContentView must run before every findViewById below, because each lookup searches the
     * inflated layout and the non-null calls would fail without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The back control is a TextView with a click listener, and finish() returns to whichever
        // screen started this one.
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        // trimIndent drops the blank first and last lines of the raw string and any common leading
        // indent. Both stories are always shown, whatever the language.
        val storyEn = """
I am the Owner and Head Developer of NERD_V Section — twenty-seven years of internet experience, from the pioneer nights of Yahoo! Messenger to today's decentralized network.

I began architecting this program during a crucible season of my life — living in the United Kingdom, carrying deep depression and heavy darkness, yet consciously choosing to build rather than surrender.

My solitary beacon was hope: an unwavering faith in the day life would step out from that darkness into clarity and light.

Every line of code carries that journey. It may not claim absolute perfection. It may still bear human flaws. But it will relentlessly evolve and get better.

Stand with me. I am here. I will keep putting meaningful creations into the world — honoring especially those who cherish the art of collecting, downloading, archiving, and safeguarding what truly matters.
""".trimIndent()

        val storyFa = """
من Owner و Head Developer بخش NERD_V هستم — بیست و هفت سال تجربه اینترنت، از شب‌های اولیه یاهو مسنجر تا شبکه غیرمتمرکز امروز.

ساخت این برنامه را در یکی از سخت‌ترین و تاریک‌ترین فصل‌های زندگی‌ام آغاز کردم — روزهایی در بریتانیا (UK)، در میانه افسردگی و سنگینی تنهایی، اما با ایمانی استوار به اینکه ساختن و خلق کردن بر تسلیم شدن پیروز خواهد شد.

تنها چراغ راهم امید بود: باوری قلبی به روزی که روشنایی و شفافیت دوباره به زندگی بازگردد.

پشت هر خط از این کد همان مسیر نهفته است. این اثر ادعای بی‌نقصی ندارد و ممکن است هنوز نواقصی داشته باشد، اما هرگز متوقف نخواهد شد و نسخه به نسخه کامل‌تر و حرفه‌ای‌تر می‌شود.

کنار من بمانید. من در همین میدان هستم و به خلق کردن و ساختن ادامه خواهم داد — به ویژه برای همه شما عزیزان که عاشق هنر دانلود، جمع‌آوری، آرشیو کردن و حفظ خاطرات باارزش دیجیتال هستید.
""".trimIndent()

        // The language is read once during onCreate, so a change made elsewhere appears here only
        // after the activity is recreated.
        val isEnAbout = LanguageManager.isEnglish(this)
        val aboutMission = AppLegalTexts.mission(isEnAbout)
        val aboutTos = AppLegalTexts.tos(isEnAbout)
        // The text is ordered as mission, then terms, then the English story, then the Persian
        // story. A thin rule line separates mission from terms and the two stories from each
        // other, and a double rule line sets the stories apart from the terms.
        findViewById<TextView>(R.id.tvAboutStory).text =
            aboutMission + "\n\n────────────\n\n" + aboutTos +
                "\n\n════════════\n\n" + storyEn + "\n\n────────────\n\n" + storyFa

        findViewById<TextView>(R.id.tvAboutAppVersion).text =
            "NERD_V · Version 3.1.93 · Build 828 · Official"
        findViewById<TextView>(R.id.tvAboutSignature).text =
            "Signature by Sam Porter (SPorter)\nOwner & Head Developer of NERD_V Section\n27 Years of Internet Experience\nProtected build — cloning is unauthorized"

        // This button and the WhatsApp button below send the same prefilled Persian message
        // through LicenseStore.openWhatsApp.
        findViewById<Button>(R.id.btnCallSupport).setOnClickListener {
            LicenseStore.openWhatsApp(this, "سلام، برای تهیه اشتراک VIP برنامه NERD_V پیام می‌دهم.")
        }
        findViewById<Button>(R.id.btnCopyNumber).setOnClickListener {
            // The clipboard gets the number as plain text labelled "whatsapp", and a short toast
            // confirms the copy in Persian.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("whatsapp", "+44 7700900123"))
            Toast.makeText(this, "+44 7700900123 کپی شد", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnAboutWhatsApp).setOnClickListener {
            LicenseStore.openWhatsApp(this, "سلام، برای تهیه اشتراک VIP برنامه NERD_V پیام می‌دهم.")
        }
        findViewById<Button>(R.id.btnAboutManual).setOnClickListener {
            AppManual.showDialog(this)
        }
        findViewById<Button>(R.id.btnAboutCopyFa).setOnClickListener {
            AppManual.copyFull(this, false)
        }
        findViewById<Button>(R.id.btnAboutFeedback).setOnClickListener {
            LicenseStore.openFeedback(this)
        }
        findViewById<Button>(R.id.btnAboutReport).setOnClickListener {
            LicenseStore.openBugReport(this)
        }
        // Both social tiles are TextViews, and each passes its own platform key string to
        // SocialHubActivity.launch.
        findViewById<android.widget.TextView>(R.id.tileAboutTelegramPage).setOnClickListener {
            SocialHubActivity.launch(this, "telegram")
        }
        findViewById<android.widget.TextView>(R.id.tileAboutInstagramPage).setOnClickListener {
            SocialHubActivity.launch(this, "instagram")
        }
        // LicenseActivity is started on top of this screen, so back from it returns here.
        findViewById<Button>(R.id.btnLicenseKey).setOnClickListener {
            startActivity(Intent(this, LicenseActivity::class.java))
        }
    }
}
