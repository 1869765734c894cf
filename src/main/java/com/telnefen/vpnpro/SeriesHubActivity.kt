package com.telnefen.vpnpro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

/**
 * Console `series`: the series, dubbed and comedy channels of YoutubeChannelEngine. A row opens the
 * channel on YouTube, or a YouTube search for it when the entry has no channel id.
 */
class SeriesHubActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_hub)
        val isEn = LanguageManager.isEnglish(this)
        findViewById<TextView>(R.id.btnSeriesClose).setOnClickListener { finish() }
        val list = findViewById<LinearLayout>(R.id.llSeriesList)
        YoutubeChannelEngine.CHANNELS
            .filter { it.category in setOf("فیلم/سریال", "دوبله", "کمدی") }
            .forEach { ch ->
                list.addView(TextView(this).apply {
                    text = "${ch.icon} ${if (isEn) ch.nameEn else ch.nameFa}"
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 15f
                    setPadding(8, 22, 8, 22)
                    setOnClickListener {
                        val url = if (ch.youtubeChannelId.isNotBlank()) {
                            "https://www.youtube.com/channel/${ch.youtubeChannelId}"
                        } else {
                            "https://www.youtube.com/results?search_query=" + URLEncoder.encode(ch.searchQuery, "UTF-8")
                        }
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Exception) {
                            Toast.makeText(this@SeriesHubActivity, url, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
    }
}
