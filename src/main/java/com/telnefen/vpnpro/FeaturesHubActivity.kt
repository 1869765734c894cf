package com.telnefen.vpnpro

import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The app's features from [TutorialManager.FEATURE_STEPS], with the lessons and events dialogs. */
class FeaturesHubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val en = LanguageManager.isEnglish(this)
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B1622.toInt())
            setPadding(pad, pad, pad, pad)
        }
        box.addView(TextView(this).apply {
            text = if (en) "0 → 100 · every feature" else "۰ تا ۱۰۰ · همه امکانات"
            setTextColor(0xFFFFD700.toInt())
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        })
        fun action(label: String, onClick: () -> Unit) = box.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
        action(if (en) "Lessons" else "آموزش‌ها") { LearningHub.show(this) }
        action(if (en) "In-app events" else "ایونت‌های داخل اپ") { EventHub.show(this) }
        for (s in TutorialManager.FEATURE_STEPS) {
            box.addView(TextView(this).apply {
                text = "${s.n}. ${if (en) s.titleEn else s.titleFa}\n${if (en) s.bodyEn else s.bodyFa}"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setBackgroundResource(R.drawable.bg_glass_card)
                setPadding(pad, pad / 2, pad, pad / 2)
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = pad / 2 }
            })
        }
        action(if (en) "Close" else "بستن") { finish() }
        setContentView(ScrollView(this).apply { addView(box) })
    }
}
