/*
 * Builds and shows one modal dialog where the user either creates an account or signs in,
 * switching between the two modes in place. show creates every view once. paintTabs then shows or
 * hides fields according to a local modeLogin flag, which the tab clicks and a sign-up email
 * conflict both change. In sign-up mode, edits to the ID field are debounced and checked against
 * the server on a background thread, and a reply is dropped if a newer edit has happened since.
 * Submitting validates locally, calls ServerPlan on a worker thread, and on success saves the
 * account via UserProfileStore, dismisses the dialog and asks MainActivity to refresh.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Single Sign Up / Sign In dialog.
 * Tab bar toggles views; live ID check.
 */
object RegisterWizard {

    /**
     * Bound to the main looper. Every server reply is posted through it so views are only touched
     * on the UI thread, and it also holds the delayed ID-check runnables.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Shared handling for HTTP 404 from all three server calls: it writes a not-ready notice into
     * the status line instead of an error.
     */
    private fun soon(status: TextView, en: Boolean) {
        status.setTextColor(0xFFFFD700.toInt())
        status.text = if (en) "Server update coming soon" else "سرور به‌زودی آماده می‌شود"
    }

    /**
     * Shows the spinner and disables and dims the submit button while a request runs, so a second
     * tap cannot start a parallel request. Every early return after busy(true) must call
     * busy(false) again.
     */
    private fun busy(spin: ProgressBar, btnGo: TextView, on: Boolean) {
        spin.visibility = if (on) View.VISIBLE else View.GONE
        btnGo.isEnabled = !on
        btnGo.alpha = if (on) 0.5f else 1f
    }

    /**
     * startOnLogin picks the initial tab. Nothing is shown when the activity is finishing or when
     * UserProfileStore reports the owner seat.
     */
    fun show(activity: Activity, startOnLogin: Boolean = false) {
        if (activity.isFinishing) return
        // Owner seat skips the login wizard.
        if (UserProfileStore.ownerSeat(activity)) return
        // If the language lookup throws, the non-English strings are used.
        val en = runCatching { LanguageManager.isEnglish(activity) }.getOrDefault(false)
        val d = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates, e.g. 16 dp at density 2.75 gives 44 px.
        fun dp(v: Int) = (v * d).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(8))
            setBackgroundColor(0xFF0A1220.toInt())
        }

        val title = TextView(activity).apply {
            setTextColor(0xFFFFD700.toInt())
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        }
        root.addView(title)

        // Tab bar
        val tabRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, dp(12))
        }
        val tabSignUp = tabBtn(activity, if (en) "Sign Up" else "ثبت‌نام", d)
        val tabSignIn = tabBtn(activity, if (en) "Sign In" else "ورود", d)
        tabRow.addView(tabSignUp, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = dp(6)
        })
        tabRow.addView(tabSignIn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(tabRow)

        val status = TextView(activity).apply {
            setTextColor(0xFFFF8A80.toInt())
            textSize = 12f
            setPadding(0, 0, 0, dp(8))
        }
        root.addView(status)

        // The LengthFilter caps input at 32 characters, the hint's upper bound. The lower bound is
        // left to isValidUserId.
        val etId = field(activity, if (en) "Choose an ID (4-32)" else "آیدی دلخواه (۴ تا ۳۲)", false).apply {
            filters = arrayOf(InputFilter.LengthFilter(32))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textDirection = android.view.View.TEXT_DIRECTION_LTR // keep the ID left-to-right
        }
        val idHint = TextView(activity).apply {
            setTextColor(0xFF8AA0B8.toInt())
            textSize = 11f
            setPadding(0, dp(2), 0, dp(8))
        }
        val etEmail = field(activity, if (en) "Email" else "ایمیل", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // Sign-in takes either form. The login handler treats the value as an email only if it
        // contains '@'.
        val etUserOrEmail = field(activity, if (en) "Email or ID" else "ایمیل یا آیدی", false)
        val etPass = field(activity, if (en) "Password (min 8)" else "رمز (حداقل ۸)", true)
        val etPass2 = field(activity, if (en) "Repeat password" else "تکرار رمز", true)

        val note = TextView(activity).apply {
            text = if (en) "Same email + password work on webportal.example and another phone (Sign In)."
            else "با همین ایمیل و رمز در webportal.example و گوشی دیگر (ورود) هم وارد می‌شوی."
            setTextColor(0xFF7A8E9F.toInt())
            textSize = 11f
            setPadding(0, dp(6), 0, dp(8))
        }

        val spin = ProgressBar(activity).apply { visibility = View.GONE }
        val btnGo = TextView(activity).apply {
            gravity = Gravity.CENTER
            minHeight = dp(48)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setBackgroundColor(0xFFFFD700.toInt())
            setTextColor(0xFF05121D.toInt())
            setTypeface(typeface, Typeface.BOLD)
            textSize = 14f
        }

        // The fields of both modes are added once and paintTabs only changes their visibility, so
        // typed text survives switching tabs.
        root.addView(etId); root.addView(idHint)
        root.addView(etEmail); root.addView(etUserOrEmail); root.addView(etPass); root.addView(etPass2)
        root.addView(note); root.addView(spin); root.addView(btnGo)

        val dlg = Dialog(activity).apply { setContentView(root) }
        // Stretches the window to full width and clears its background so the root's own fill
        // shows.
        dlg.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Mutable state captured by the closures below, living as long as this dialog. idOk gates
        // sign-up and becomes true only from an "available" reply whose generation is still
        // current.
        var modeLogin = startOnLogin
        var idOk = false
        // Generation counter. Each edit bumps it so that replies tagged with an older value are
        // ignored.
        var checkGen = 0
        var pendingIdCheck: Runnable? = null

        // Runs on every edit of the ID field. It cancels any check not yet started, clears idOk
        // and normalizes the input by trimming and dropping one leading '@' (" @neo " becomes
        // "neo"). Blank or malformed input only updates the hint and never contacts the server.
        fun scheduleIdCheck(raw: String) {
            pendingIdCheck?.let { ui.removeCallbacks(it) }
            val n = raw.trim().removePrefix("@")
            idOk = false
            // Bumped even for blank or invalid input, so a reply still in flight for an earlier
            // valid value is discarded.
            checkGen++
            if (n.isBlank()) {
                idHint.text = ""
                return
            }
            if (!UserProfileStore.isValidUserId(n) || ReservedUsernames.isPunctuationOnlyId(n)) {
                idHint.setTextColor(0xFFFF5252.toInt())
                idHint.text = if (en) "✗ format" else "✗ فرمت"
                return
            }
            idHint.setTextColor(0xFF8AA0B8.toInt())
            idHint.text = if (en) "… checking" else "… در حال چک"
            // The second increment gives this scheduled check its own tag. Only a reply whose gen
            // still equals checkGen is applied.
            val gen = ++checkGen
            val run = Runnable {
                // removeCallbacks cancels only checks that have not started. A request already
                // running is neutralized by the gen comparison instead.
                thread(name = "id-check") {
                    val (code, res) = ServerPlan.checkId(activity, n)
                    ui.post {
                        // Ignore replies for input that has changed since.
                        if (activity.isFinishing || gen != checkGen) return@post
                        // Order matters here. 404 and 429 are handled before the null check, so a
                        // rate-limited reply leaves the "checking" hint unchanged. Code 0 or a
                        // missing body counts as a network failure.
                        when {
                            code == 404 -> soon(status, en)
                            code == 429 -> { // rate limited — keep quiet
                            }
                            code == 0 || res == null -> {
                                idHint.setTextColor(0xFFFF8A80.toInt())
                                idHint.text = if (en) "network error" else "خطای شبکه"
                            }
                            res.optBoolean("available", false) -> {
                                idOk = true
                                idHint.setTextColor(0xFF00E676.toInt())
                                // Shows the server's "name" when present, otherwise the normalized
                                // input.
                                idHint.text = "✓ " + res.optString("name", n)
                            }
                            else -> {
                                idOk = false
                                idHint.setTextColor(0xFFFF5252.toInt())
                                val why = res.optString("detail").ifBlank {
                                    if (en) "not available" else "در دسترس نیست"
                                }
                                idHint.text = "✗ $why"
                            }
                        }
                    }
                }
            }
            pendingIdCheck = run
            // This 450 ms debounce means typing "abcd" quickly schedules four runnables. Each one
            // cancels the one before it, so only a single request goes out after the pause.
            ui.postDelayed(run, 450)
        }

        etId.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                scheduleIdCheck(s?.toString().orEmpty())
            }
        })

        // Tab clicks only flip modeLogin and repaint. They do not clear fields or reset idOk.
        tabSignUp.setOnClickListener {
            modeLogin = false; paintTabs(
                modeLogin, title, en, btnGo, tabSignIn, tabSignUp,
                etId, idHint, etEmail, etPass2, etUserOrEmail, status
            )
        }
        tabSignIn.setOnClickListener {
            modeLogin = true; paintTabs(
                modeLogin, title, en, btnGo, tabSignIn, tabSignUp,
                etId, idHint, etEmail, etPass2, etUserOrEmail, status
            )
        }

        // The password length check applies to both modes. It runs before busy(true), so it needs
        // no reset.
        btnGo.setOnClickListener {
            status.text = ""
            val pass = etPass.text?.toString().orEmpty()
            if (pass.length < 8) {
                fail(status, if (en) "Password min 8 characters" else "رمز حداقل ۸ حرف")
                return@setOnClickListener
            }
            busy(spin, btnGo, true)
            if (modeLogin) {
                // The identifier is trimmed but the password is not, so its whitespace is sent as
                // typed.
                val ident = etUserOrEmail.text?.toString()?.trim().orEmpty()
                if (ident.isBlank()) {
                    busy(spin, btnGo, false)
                    fail(status, if (en) "Email or ID required" else "ایمیل یا آیدی لازم است")
                    return@setOnClickListener
                }
                thread(name = "phone-login") {
                    val (code, res) = ServerPlan.loginPhone(activity, ident, pass)
                    ui.post {
                        // There is no generation check here; only a finishing activity stops the
                        // reply. busy(false) runs first so every branch leaves the button usable.
                        if (activity.isFinishing) return@post
                        busy(spin, btnGo, false)
                        when {
                            code == 404 -> soon(status, en)
                            code == 0 -> fail(status, if (en) "Internet or server unavailable. Try again." else "اینترنت یا سرور در دسترس نیست. دوباره بزن.")
                            code == 401 -> fail(
                                status,
                                res?.optString("detail").orEmpty().ifBlank {
                                    if (en) "Wrong email/ID or password" else "ایمیل/آیدی یا رمز اشتباه است"
                                }
                            )
                            // A 403 is handled specially only when the body sets need_verify. Any
                            // other 403 falls through to the generic non-2xx branch.
                            code == 403 && res != null && res.optBoolean("need_verify", false) -> fail(
                                status,
                                res.optString("detail").ifBlank {
                                    if (en) "Verify your email first (open the link we sent)."
                                    else "اول ایمیلت را با لینک تأیید کن."
                                }
                            )
                            code !in 200..299 || res == null -> fail(status, detailOf(res, en))
                            else -> {
                                val un = res.optString("username").trim()
                                // The email stored with the account is the typed identifier if it
                                // contains '@', otherwise the email already saved locally. A blank
                                // value is passed on as null.
                                val email = if (ident.contains("@")) ident else UserProfileStore.getUserEmail(activity)
                                UserProfileStore.applyServerAccount(
                                    activity,
                                    un,
                                    email?.takeIf { it.isNotBlank() },
                                    res.optBoolean("verified", true)
                                )
                                Toast.makeText(
                                    activity,
                                    (if (en) "Signed in @" else "وارد شدی @") + un,
                                    Toast.LENGTH_LONG
                                ).show()
                                dlg.dismiss()
                                (activity as? MainActivity)?.afterAuthUiRefresh()
                            }
                        }
                    }
                }
            } else {
                // The ID is normalized as in scheduleIdCheck. The email is lowercased before it is
                // validated and sent.
                val un = etId.text?.toString()?.trim()?.removePrefix("@").orEmpty()
                val email = etEmail.text?.toString()?.trim()?.lowercase().orEmpty()
                val pass2 = etPass2.text?.toString().orEmpty()
                // Requires a successful availability check for the current text. Since every edit
                // resets idOk, submitting right after typing fails until the debounced check
                // returns.
                if (!idOk) {
                    busy(spin, btnGo, false)
                    fail(status, if (en) "Pick an available ID first" else "اول یک آیدی آزاد انتخاب کن")
                    return@setOnClickListener
                }
                if (!UserProfileStore.isValidEmail(email)) {
                    busy(spin, btnGo, false)
                    fail(status, if (en) "Valid email required" else "ایمیل معتبر لازم است")
                    return@setOnClickListener
                }
                if (pass != pass2) {
                    busy(spin, btnGo, false)
                    fail(status, if (en) "Passwords do not match" else "رمزها یکی نیستند")
                    return@setOnClickListener
                }
                thread(name = "phone-register") {
                    val (code, res) = ServerPlan.registerPhone(activity, un, email, pass)
                    ui.post {
                        if (activity.isFinishing) return@post
                        busy(spin, btnGo, false)
                        when {
                            code == 404 -> soon(status, en)
                            code == 0 -> fail(status, if (en) "Internet or server unavailable. Try again." else "اینترنت یا سرور در دسترس نیست. دوباره بزن.")
                            // On a 409, "field" says which value clashed. An email clash switches
                            // to sign-in with the email filled in. A username clash invalidates
                            // the ID so another must be chosen.
                            code == 409 -> {
                                val which = res?.optString("field").orEmpty()
                                fail(status, detailOf(res, en))
                                if (which == "email") {
                                    modeLogin = true
                                    etUserOrEmail.setText(email)
                                    paintTabs(
                                        modeLogin, title, en, btnGo, tabSignIn, tabSignUp,
                                        etId, idHint, etEmail, etPass2, etUserOrEmail, status
                                    )
                                } else if (which == "username") {
                                    idOk = false
                                    idHint.setTextColor(0xFFFF5252.toInt())
                                    idHint.text = "✗ " + detailOf(res, en)
                                }
                            }
                            code !in 200..299 || res == null -> fail(status, detailOf(res, en))
                            else -> {
                                // Uses the username as returned by the server, falling back to the
                                // submitted one.
                                val serverUn = res.optString("username", un).trim()
                                UserProfileStore.applyServerAccount(
                                    activity,
                                    serverUn,
                                    email,
                                    res.optBoolean("verified", false)
                                )
                                // Prefers the server's masked email and falls back to mask() on
                                // the typed address.
                                val masked = res.optString("email_masked").ifBlank { mask(email) }
                                // mailed defaults to true, so only an explicit false shows the
                                // resend message.
                                val mailed = res.optBoolean("mailed", true)
                                val msg = if (en) {
                                    if (mailed) "Signed up @$serverUn — verify link sent to $masked"
                                    else "Signed up @$serverUn — mail did not send; use Resend later"
                                } else {
                                    if (mailed) "ثبت‌نام @$serverUn — لینک تأیید به $masked رفت"
                                    else "ثبت‌نام @$serverUn — نامه نرفت؛ بعداً ارسال دوباره بزن"
                                }
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                                dlg.dismiss()
                                (activity as? MainActivity)?.afterAuthUiRefresh()
                            }
                        }
                    }
                }
            }
        }

        // Initial paint, so the dialog opens in the mode given by startOnLogin.
        paintTabs(
            modeLogin, title, en, btnGo, tabSignIn, tabSignUp,
            etId, idHint, etEmail, etPass2, etUserOrEmail, status
        )
        dlg.show()
    }

    /**
     * Applies modeLogin to the shared views: title, button label, tab colors and which inputs are
     * visible, and it clears the status line. Sign-in shows only the identifier and password
     * fields. Sign-up shows the ID with its hint, the email, the password and the repeat field.
     */
    private fun paintTabs(
        modeLogin: Boolean,
        title: TextView,
        en: Boolean,
        btnGo: TextView,
        tabSignIn: TextView,
        tabSignUp: TextView,
        etId: EditText,
        idHint: TextView,
        etEmail: EditText,
        etPass2: EditText,
        etUserOrEmail: EditText,
        status: TextView
    ) {
        if (modeLogin) {
            title.text = if (en) "Sign In" else "ورود"
            btnGo.text = if (en) "Sign In" else "ورود"
            tabSignIn.setBackgroundColor(0xFFFFD700.toInt())
            tabSignIn.setTextColor(0xFF05121D.toInt())
            tabSignUp.setBackgroundColor(0xFF1A2A3A.toInt())
            tabSignUp.setTextColor(0xFFE8FFEF.toInt())
            etId.visibility = View.GONE
            idHint.visibility = View.GONE
            etEmail.visibility = View.GONE
            etPass2.visibility = View.GONE
            etUserOrEmail.visibility = View.VISIBLE
        } else {
            title.text = if (en) "Sign Up" else "ثبت‌نام"
            btnGo.text = if (en) "Create account" else "ساخت حساب"
            tabSignUp.setBackgroundColor(0xFFFFD700.toInt())
            tabSignUp.setTextColor(0xFF05121D.toInt())
            tabSignIn.setBackgroundColor(0xFF1A2A3A.toInt())
            tabSignIn.setTextColor(0xFFE8FFEF.toInt())
            etId.visibility = View.VISIBLE
            idHint.visibility = View.VISIBLE
            etEmail.visibility = View.VISIBLE
            etPass2.visibility = View.VISIBLE
            etUserOrEmail.visibility = View.GONE
        }
        status.text = ""
    }

    private fun fail(status: TextView, msg: String) {
        status.setTextColor(0xFFFF8A80.toInt())
        status.text = msg
    }

    /**
     * Returns the trimmed "detail" of a server reply, or a localized generic message when the
     * reply is null or detail is blank.
     */
    fun detailOf(res: JSONObject?, en: Boolean): String {
        val d = res?.optString("detail")?.trim().orEmpty()
        return d.ifBlank { if (en) "Something went wrong, try again" else "خطا، دوباره امتحان کن" }
    }

    fun mask(email: String): String {
        val at = email.indexOf('@')
        if (at <= 1) return email
        return email.first() + "***" + email.substring(at)
    }

    /**
     * d is the display density passed in from show and is used for the pixel sizes.
     */
    private fun tabBtn(activity: Activity, label: String, d: Float): TextView {
        return TextView(activity).apply {
            text = label
            gravity = Gravity.CENTER
            minHeight = (44 * d).toInt()
            setPadding((8 * d).toInt(), (10 * d).toInt(), (8 * d).toInt(), (10 * d).toInt())
            setBackgroundColor(0xFF1A2A3A.toInt())
            setTextColor(0xFFE8FFEF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            textSize = 13f
        }
    }

    /**
     * Shared EditText builder, where password picks the hidden-text variation. Callers may set
     * inputType again afterwards, as the ID and email fields do.
     */
    private fun field(activity: Activity, hint: String, password: Boolean): EditText {
        val d = activity.resources.displayMetrics.density
        return EditText(activity).apply {
            this.hint = hint
            setTextColor(0xFFE8FFEF.toInt())
            setHintTextColor(0xFF445566.toInt())
            setBackgroundResource(R.drawable.bg_glass_card)
            setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (6 * d).toInt() }
            inputType = if (password) {
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                android.text.InputType.TYPE_CLASS_TEXT
            }
        }
    }
}
