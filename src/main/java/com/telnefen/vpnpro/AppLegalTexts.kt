/*
 * Shows a first-run dialog with a mission statement and Terms of Service in English or Persian,
 * and stores the user's acceptance in SharedPreferences. showFirstRunIfNeeded reads the stored
 * flag through tosAccepted; if it is unset, it builds the dialog in code, and a ticked Accept
 * writes the flag through setTosAccepted before running the caller's callback. Every read and
 * write goes through prefs, so all of them share one private preferences file. mission and tos
 * pick the text for the chosen language.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Mission statement + Terms of Service, with first-run acceptance dialog.
 * Acceptance stored in SharedPreferences.
 */
object AppLegalTexts {
    /**
     * Renaming this file or the key makes an earlier acceptance unreadable, so the dialog would
     * appear again for existing users.
     */
    const val PREF = "nerd_v_legal_v1"
    const val KEY_TOS = "tos_accepted_v1"

    /**
     * Returns false when nothing has been stored yet, which is what makes the dialog show on first
     * launch.
     */
    fun tosAccepted(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_TOS, false)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * tosAccepted call right after this already returns the new value.
     */
    fun setTosAccepted(ctx: Context, v: Boolean = true) {
        prefs(ctx).edit().putBoolean(KEY_TOS, v).apply()
    }

    /**
     * Uses the application context, so an Activity or any other Context passed in reads and writes
     * the same file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Show the mission + ToS dialog once on first launch. */
    fun showFirstRunIfNeeded(activity: Activity, onAccepted: () -> Unit = {}) {
        // If the terms were already accepted, the callback runs straight away and no UI is built.
        if (tosAccepted(activity)) { onAccepted(); return }
        // If the language lookup throws, the dialog falls back to the Persian texts.
        val isEn = try { LanguageManager.isEnglish(activity) } catch (e: Throwable) { false }
        // Converts 18dp to pixels; at a density of 2.0 this gives 36px on three sides and 18px at
        // the bottom.
        val pad = (18 * activity.resources.displayMetrics.density).toInt()
        val v = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad/2)
            setBackgroundColor(0xFF0B1622.toInt())
        }
        val title = TextView(activity).apply {
            text = if (isEn) "Mission & Terms" else "هدف و قوانین"
            setTextColor(0xFFFFD700.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(typeface, Typeface.BOLD)
        }
        val body = TextView(activity).apply {
            text = mission(isEn) + "\n\n────────────\n\n" + tos(isEn)
            setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
            setLineSpacing(8f, 1.15f)
            setPadding(4, 10, 4, 10)
        }
        // Limits the text area to 48% of the screen height, for example 960px on a 2000px-tall
        // screen, so the checkbox stays visible below it.
        val scroll = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.48f).toInt()
            )
            addView(body)
        }
        val check = CheckBox(activity).apply {
            text = if (isEn) "I have read and accept (18+)" else "خواندم و می‌پذیرم (۱۸+)"
            setTextColor(0xFFFFFFFF.toInt())
        }
        v.addView(title); v.addView(scroll); v.addView(check)

        val dlg = AlertDialog.Builder(activity)
            .setView(v)
            .setCancelable(false)
            .setPositiveButton(if (isEn) "Accept" else "می‌پذیرم") { d, _ ->
                if (!check.isChecked) {
                    // An AlertDialog button closes the dialog after its click handler returns, so
                    // this branch posts a new call to show the dialog again.
                    Toast.makeText(activity,
                        if (isEn) "Please tick the box" else "لطفاً تیک را بزن",
                        Toast.LENGTH_SHORT).show()
                    // show the dialog again so the user can tick the box
                    activity.window?.decorView?.post { showFirstRunIfNeeded(activity, onAccepted) }
                    return@setPositiveButton
                }
                // The flag is saved before onAccepted runs, so code in the callback already sees
                // the terms as accepted.
                setTosAccepted(activity, true); d.dismiss(); onAccepted()
            }
            .setNegativeButton(if (isEn) "Exit" else "خروج") { _, _ ->
                activity.finishAffinity()
            }
            .create()
        // The dialog must be shown before getButton below can return the Accept button.
        dlg.show()
        dlg.window?.setBackgroundDrawable(ColorDrawable(0xFF0B1622.toInt()))
        // disable Accept until box ticked
        val pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        // Accept starts disabled, and the listener keeps it enabled only while the box is ticked.
        pos?.isEnabled = false
        check.setOnCheckedChangeListener { _, on -> pos?.isEnabled = on }
    }

    /**
     * The dialog body joins these two texts with a divider line.
     */
    fun mission(isEn: Boolean) = if (isEn) MISSION_EN else MISSION_FA
    fun tos(isEn: Boolean) = if (isEn) TOS_EN else TOS_FA

    val MISSION_FA = """هدف NERD_V

این اپ برای آزادی اینترنت ایرانی ساخته شده است — تا بتوانید اینترنتی آزاد را تجربه کنید.

اما آزاد زیستن، به معنای پاک زیستن هم هست.
امیدواریم از این آزادی به‌خوبی استفاده کنید و مسیر پاکی را انتخاب کنید؛
که خداوند پاک و مقدس است و مقدس زیستن را دوست دارد.

ما این ابزار را ساختیم تا راه ارتباط باز بماند — نه برای آزار، نه برای تاریکی.
آزادی‌ات را با پاکی نگه دار."""

    val MISSION_EN = """Why NERD_V exists

NERD_V was built for Iranian internet freedom — so you can experience an open connection.

But living free also means living clean.
We hope you use this freedom well and choose a clean path;
for God is pure and holy, and loves a sacred way of living.

We built this tool to keep the road open — not for harm, not for darkness.
Keep your freedom clean."""

    val TOS_FA = """قوانین استفاده (Terms of Service)

با استفاده از NERD_V می‌پذیرید که:

۱) این نرم‌افزار «همان‌طور که هست» ارائه می‌شود؛ تضمین قطع‌نشدن، ناشناس‌ماندن کامل، یا دسترسی دائمی وجود ندارد.
۲) شما مسئول استفادهٔ قانونی از اپ هستید — رعایت قوانین کشور محل اقامت، کپی‌رایت، و حقوق دیگران.
۳) دانلود و پخش فقط برای محتوایی که حقش را دارید؛ سوءاستفاده، انتشار بدافزار، یا آزار دیگران ممنوع است.
۴) VPN و مدیا ممکن است فیلتر، قطع، یا محدود شوند؛ سازنده بابت خسارت غیرمستقیم مسئول نیست.
۵) با زدن «می‌پذیرم» تأیید می‌کنید حداقل ۱۸ سال دارید و این متن را خوانده‌اید.

هدف ما آزادی پاک است. از آزادی‌ات درست استفاده کن."""

    val TOS_EN = """Terms of Service

By using NERD_V you agree that:

1) The app is provided AS IS — no guarantee of uptime, full anonymity, or permanent access.
2) You are responsible for lawful use — local laws, copyright, and others' rights.
3) Download/play only what you have rights to; abuse, malware, or harming others is forbidden.
4) VPN and media may be filtered or interrupted; the maker is not liable for indirect damages.
5) By accepting you confirm you are 18+ and have read this text.

Our aim is clean freedom. Use yours well."""
}
