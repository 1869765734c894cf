package com.telnefen.vpnpro

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Staff member search (/api/staff/find-users), built in code. Tapping a result opens its member
 * status (CoinWalletHub.lookup).
 */
class MemberSearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val en = LanguageManager.isEnglish(this)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(box) })
        val q = EditText(this).apply { hint = if (en) "email or @username" else "ایمیل یا آیدی عضو" }
        val status = TextView(this)
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val go = Button(this).apply { text = if (en) "Search" else "جستجو" }
        box.addView(q); box.addView(go); box.addView(status); box.addView(results)
        go.setOnClickListener {
            val query = q.text.toString().trim()
            if (query.length < 2) return@setOnClickListener
            status.text = "…"
            Thread {
                val r = SiteAccount.post(this, "/api/staff/find-users", JSONObject().put("query", query))
                val arr = r?.optJSONArray("items")
                runOnUiThread {
                    results.removeAllViews()
                    status.text = when {
                        r == null -> if (en) "Sign in on the site first" else "اول از سایت وارد شو"
                        arr == null -> r.optString("detail").ifBlank { if (en) "Not allowed" else "اجازه نیست" }
                        arr.length() == 0 -> if (en) "No match." else "پیدا نشد."
                        else -> ""
                    }
                    for (i in 0 until (arr?.length() ?: 0)) {
                        val o = arr!!.optJSONObject(i) ?: continue
                        val who = o.optString("username")
                        results.addView(TextView(this).apply {
                            text = "@" + who + o.optString("email").let { if (it.isBlank()) "" else " · $it" } +
                                " · " + o.optString("style") + " · " + o.optString("plan_mode")
                            setPadding(0, 16, 0, 16)
                            setOnClickListener { CoinWalletHub.lookup(this@MemberSearchActivity, en, who) }
                        })
                    }
                }
            }.start()
        }
    }
}
