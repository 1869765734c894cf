/*
 * Shows a small in-app browser: a bar with a close button, an address field and GO, then a proxy
 * status line, then a WebView filling the rest. The address starts as the "url" extra or a default
 * page and is loaded once on creation. After that it loads again each time GO is tapped.
 * ProxyPrefs.applySaved runs before any view is built or page is loaded.
 */
package com.telnefen.vpnpro

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Browser with proxy status; opens the "url" intent extra. */
class BrowserProxyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProxyPrefs.applySaved(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF070B12.toInt())
            setPadding(16, 24, 16, 16)
        }

        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val et = EditText(this).apply {
            setText(intent.getStringExtra("url") ?: "https://www.google.com")
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF7A8E9F.toInt())
            hint = "https://"
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val go = TextView(this).apply {
            text = "GO"
            setTextColor(0xFF00FF88.toInt())
            textSize = 14f
            setPadding(16, 12, 16, 12)
        }
        val back = TextView(this).apply {
            text = "✕"
            setTextColor(0xFFFF6688.toInt())
            textSize = 18f
            setPadding(12, 8, 12, 8)
            setOnClickListener { finish() }
        }
        bar.addView(back)
        bar.addView(et)
        bar.addView(go)

        val status = TextView(this).apply {
            val h = ProxyPrefs.host(this@BrowserProxyActivity)
            val p = ProxyPrefs.port(this@BrowserProxyActivity)
            // The status is computed once at creation. It shows host:port only when the host is
            // not blank and the port is positive, and otherwise shows the command hint.
            text = if (h.isNotBlank() && p > 0) "proxy $h:$p" else "proxy off — CMD: proxy set host:port"
            setTextColor(0xFF7A8E9F.toInt())
            textSize = 11f
            setPadding(0, 8, 0, 8)
        }

        val web = WebView(this).apply {
            setBackgroundColor(0xFF070B12.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Giving the WebView a WebViewClient keeps navigation inside this view rather than
            // handing links to another app.
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
            // A height of 0 with weight 1 makes the WebView take all the space left below the bar
            // and status line.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        go.setOnClickListener { load(et, web) }
        root.addView(bar)
        root.addView(status)
        root.addView(web)
        setContentView(root)

        load(et, web)
    }

    private fun load(et: EditText, web: WebView) {
        var u = et.text.toString().trim()
        if (u.isBlank()) return
        if (!u.startsWith("http")) u = "https://$u"
        web.loadUrl(u)
    }
}
