/*
 * Builds a search screen that matches a typed query against several in-app content banks and lists
 * each match as a tappable row. A second button sends the query to a Google web search instead.
 * onCreate assembles the view tree and wires both buttons; paint clears the result column and
 * refills it through addHit, which draws one row and attaches an optional tap action. The language
 * flag is read once in onCreate and passed into every paint call, so labels stay in one language
 * for the life of the activity. A query passed in the EXTRA_Q extra is searched as soon as the
 * screen opens.
 */
package com.telnefen.vpnpro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

class AppSearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val en = LanguageManager.isEnglish(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF050811.toInt())
            setPadding(28, 36, 28, 28)
        }
        val title = TextView(this).apply {
            text = if (en) "Search NERD_V" else "جستجو در NERD_V"
            setTextColor(0xFF00FF88.toInt())
            textSize = 20f
            setPadding(0, 0, 0, 12)
        }
        val et = EditText(this).apply {
            hint = if (en) "Feature, news, game guide…" else "قابلیت، خبر، آموزش بازی…"
            setTextColor(0xFFE8FFEF.toInt())
            setHintTextColor(0xFF5A7188.toInt())
            setSingleLine(true)
        }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(this@AppSearchActivity).apply {
                text = if (en) "In app" else "داخل اپ"
                setOnClickListener { paint(results, et.text.toString(), en) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@AppSearchActivity).apply {
                text = if (en) "Google" else "گوگل"
                setOnClickListener {
                    val q = et.text.toString().trim()
                    // A blank or whitespace-only field opens nothing.
                    if (q.isBlank()) return@setOnClickListener
                    // URLEncoder turns spaces into '+', so a query of "dns fix" becomes
                    // q=NERD_V+dns+fix; the NERD_V prefix is always part of the search.
                    val url = "https://www.google.com/search?q=" + URLEncoder.encode("NERD_V $q", "UTF-8")
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val close = TextView(this).apply {
            text = if (en) "✕ Close" else "✕ بستن"
            setTextColor(0xFF88A0B8.toInt())
            setPadding(0, 0, 0, 16)
            setOnClickListener { finish() }
        }
        root.addView(close)
        root.addView(title)
        root.addView(et)
        root.addView(row)
        // Height 0 with weight 1 gives the scroll area whatever height is left under the fixed
        // rows, so long result lists scroll while the controls stay in place.
        root.addView(ScrollView(this).apply { addView(results) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // orEmpty turns a missing extra into "", which the blank check then skips; otherwise the
        // field is filled and searched before the user types anything.
        val pre = intent.getStringExtra(EXTRA_Q).orEmpty()
        if (pre.isNotBlank()) {
            et.setText(pre)
            paint(results, pre, en)
        }
    }

    /**
     * The box is cleared first, so each tap replaces the earlier results. Sections are always
     * added in this order: steps, commands, game guides, facts, then one news shortcut. n counts
     * the rows added so the empty-result message can be chosen at the end.
     */
    private fun paint(box: LinearLayout, raw: String, en: Boolean) {
        box.removeAllViews()
        val q = raw.trim()
        // A query under two characters after trimming, such as " a ", shows a toast and leaves the
        // box empty, without the "nothing found" message.
        if (q.length < 2) {
            Toast.makeText(this, if (en) "Type 2+ letters" else "حداقل ۲ حرف", Toast.LENGTH_SHORT).show()
            return
        }
        var n = 0
        TutorialManager.searchSteps(q).forEach { s ->
            n++
            addHit(box, "📘 ${if (en) s.titleEn else s.titleFa}",
                if (en) s.bodyEn else s.bodyFa) {
                // Step hits and command hits open the same manual dialog, whichever item was
                // tapped.
                AppManual.showDialog(this)
            }
        }
        TutorialManager.searchCmds(q).forEach { c ->
            n++
            addHit(box, "💻 ${c.example}", if (en) c.descEn else c.descFa) {
                AppManual.showDialog(this)
            }
        }
        GameGuideBank.search(q).forEach { g ->
            n++
            addHit(box, "🎮 ${if (en) g.titleEn else g.titleFa}", g.platform) {
                // Guide hits open the hub at its "guides" section.
                startActivity(Intent(this, DiscoverHubActivity::class.java)
                    .putExtra("discover_section", "guides"))
            }
        }
        // Matching ignores case and checks both bodies but only the Persian category. At most six
        // facts are kept, in FACTS order. These rows get a null action, so tapping them does
        // nothing.
        DidYouKnowBank.FACTS.filter {
            it.bodyFa.contains(q, true) || it.bodyEn.contains(q, true) || it.categoryFa.contains(q, true)
        }.take(6).forEach { f ->
            n++
            addHit(box, "${f.icon} ${if (en) f.categoryEn else f.categoryFa}",
                if (en) f.bodyEn else f.bodyFa, null)
        }
        // Map topic keywords in the query to a news section shortcut
        val sec = when {
            // These keyword checks are case-sensitive, unlike the fact filter, and the first
            // matching branch wins: "xbox game" gives "console" because that branch comes before
            // the game one. Two branches both lead to "rates".
            q.contains("طلا") || q.contains("ارز") || q.contains("gold") -> "rates"
            q.contains("هوا") || q.contains("weather") -> "rates"
            q.contains("امنیت") || q.contains("security") -> "security"
            q.contains("علم") || q.contains("science") -> "science"
            q.contains("کنسول") || q.contains("playstation") || q.contains("xbox") -> "console"
            q.contains("بازی") || q.contains("game") -> "game"
            q.contains("جهان") || q.contains("world") -> "world"
            else -> null
        }
        if (sec != null) {
            n++
            val lab = if (en) "📰 Open news: " else "📰 باز کردن اخبار: "
            // The empty body keeps this row to its title line only (see addHit).
            addHit(box, "$lab$sec", "") {
                startActivity(Intent(this, DiscoverHubActivity::class.java)
                    .putExtra("discover_section", sec))
            }
        }
        // This fallback appears only after a search that actually ran and produced no rows.
        if (n == 0) {
            box.addView(TextView(this).apply {
                text = if (en) "Nothing in-app. Try Google." else "داخل اپ چیزی نبود. گوگل را بزن."
                setTextColor(0xFF88A0B8.toInt())
                setPadding(0, 24, 0, 0)
            })
        }
    }

    /**
     * Each row spans the full width with a 10px bottom gap. When click is null, the safe call
     * makes a tap do nothing.
     */
    private fun addHit(box: LinearLayout, title: String, body: String, click: (() -> Unit)?) {
        box.addView(TextView(this).apply {
            text = if (body.isBlank()) title else "$title\n$body"
            setTextColor(0xFFE8FFEF.toInt())
            textSize = 13f
            setPadding(16, 14, 16, 14)
            setBackgroundColor(0xFF101824.toInt())
            setOnClickListener { click?.invoke() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 10 })
    }

    companion object { const val EXTRA_Q = "q" }
}
