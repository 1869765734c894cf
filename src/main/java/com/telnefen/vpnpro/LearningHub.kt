/*
 * Holds a fixed list of short two-language lessons and shows them as a scrollable dark dialog in
 * which tapping a row opens that lesson's text in its own dialog. show reads the language choice
 * once, builds a vertical layout with a gold heading and one clickable row per LESSONS entry,
 * wraps it in a ScrollView and hands it to an AlertDialog. Each tap also awards experience points
 * through UserProgressStore, keyed by the lesson id. Apart from the unchanging lesson list the
 * object keeps no state, so show can be called any number of times.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Short Farsi/English lessons (security, safety, NERD_V features). */
object LearningHub {
    /**
     * List order is row order in the dialog. The first argument of each entry is the id that show
     * appends to "learn_" when awarding XP, so two entries with the same id would send the same
     * key. The last argument is the length in minutes, printed after the title, so 2 renders as
     * "2m".
     */
    val LESSONS: List<LearnLesson> = listOf(
        LearnLesson("net_security", "\u0627\u0645\u0646\u06cc\u062a \u0634\u0628\u06a9\u0647 \u0628\u0647\u200c\u0632\u0628\u0627\u0646 \u0633\u0627\u062f\u0647", "Network security basics",
            "VPN \u062a\u0648\u0646\u0644 \u0631\u0645\u0632 \u0645\u06cc\u200c\u0633\u0627\u0632\u062f\u061b \u0647\u0645\u0647\u200c\u0686\u06cc\u0632 \u0631\u0627 \u0645\u062e\u0641\u06cc \u0645\u0637\u0644\u0642 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f. \u0633\u0627\u06cc\u062a\u200c\u0647\u0627\u06cc \u0628\u0627\u0646\u06a9\u06cc \u0631\u0627 \u0628\u0647\u062a\u0631 \u0627\u0633\u062a \u062e\u0627\u0631\u062c \u0627\u0632 \u062a\u0648\u0646\u0644 \u0628\u06af\u0630\u0627\u0631\u06cc (split tunnel). \u067e\u0633\u0648\u0631\u062f \u0642\u0648\u06cc + \u0622\u067e\u062f\u06cc\u062a \u0633\u06cc\u0633\u062a\u0645 \u0646\u0635\u0641 \u0631\u0627\u0647 \u0627\u0645\u0646\u06cc\u062a \u0627\u0633\u062a.",
            "A VPN encrypts the tunnel \u2014 it is not total invisibility. Prefer split-tunnel for banking apps. Strong passwords + OS updates are half of security.", 2),
        LearnLesson("hidden_codes", "\u06a9\u062f\u0647\u0627\u06cc \u0645\u062e\u0641\u06cc \u0645\u0648\u0628\u0627\u06cc\u0644 (\u0627\u06cc\u0645\u0646)", "Safe hidden phone codes",
            "\u06a9\u062f\u0647\u0627\u06cc\u06cc \u0645\u062b\u0644 *#*#4636#*#* \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062a\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0627\u0646\u062f \u2014 \u0641\u0642\u0637 \u0628\u062e\u0648\u0627\u0646\u060c \u0686\u06cc\u0632\u06cc \u0631\u0627 \u0628\u062f\u0648\u0646 \u062f\u0627\u0646\u0633\u062a\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u0646\u062f\u0647. \u0627\u0632 \u06a9\u062f\u0647\u0627\u06cc \u0646\u0627\u0634\u0646\u0627\u0633 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u06cc \u0628\u0631\u0627\u06cc \u00ab\u0647\u06a9 \u0631\u0627\u06cc\u06af\u0627\u0646\u00bb \u062f\u0648\u0631\u06cc \u06a9\u0646\u061b \u0627\u063a\u0644\u0628 \u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc\u200c\u0627\u0646\u062f.",
            "Codes like *#*#4636#*#* open device test menus \u2014 read only, do not change blindly. Avoid random \u00abfree hack\u00bb codes online; most are scams.", 2),
        LearnLesson("phone_settings", "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u062e\u0627\u0635 \u06af\u0648\u0634\u06cc", "Special phone settings",
            "Developer options \u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u062f\u06cc\u0628\u0627\u06af. \u0628\u0627\u062a\u0631\u06cc unrestricted \u0628\u0631\u0627\u06cc \u0627\u067e\u0647\u0627\u06cc VPN/\u067e\u0644\u06cc\u0631 \u0645\u0647\u0645 \u0627\u0633\u062a. \u062f\u0633\u062a\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644 \u0631\u0627 \u0641\u0642\u0637 \u0628\u0647 \u067e\u0648\u0634\u0647\u200c\u0647\u0627\u06cc \u0644\u0627\u0632\u0645 \u0628\u062f\u0647.",
            "Developer options are for debugging. Unrestricted battery helps VPN/player apps. Grant file access only to needed folders.", 1),
        LearnLesson("search_engines", "\u0645\u0648\u062a\u0648\u0631 \u062c\u0633\u062a\u062c\u0648: \u06af\u0648\u06af\u0644 \u0648 \u062d\u0631\u06cc\u0645\u200c\u062e\u0635\u0648\u0635\u06cc", "Search engines: Google & privacy",
            "\u06af\u0648\u06af\u0644 \u0633\u0631\u06cc\u0639 \u0648 \u06a9\u0627\u0645\u0644 \u0627\u0633\u062a\u061b \u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648\u06cc \u062d\u0633\u0627\u0633\u200c\u062a\u0631 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc \u0627\u0632 \u0645\u0648\u062a\u0648\u0631\u0647\u0627\u06cc \u062d\u0631\u06cc\u0645\u200c\u062e\u0635\u0648\u0635\u06cc\u200c\u0645\u062d\u0648\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc. \u0647\u0631\u06af\u0632 \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u062f\u0631 \u0646\u0648\u0627\u0631 \u062c\u0633\u062a\u062c\u0648 \u062a\u0627\u06cc\u067e \u0646\u06a9\u0646.",
            "Google is fast and complete; privacy-oriented engines help for sensitive queries. Never type passwords into the search bar.", 1),
        LearnLesson("nerd_player", "\u067e\u0644\u06cc\u0631 NERD_V \u0645\u062b\u0644 \u062d\u0631\u0641\u0647\u200c\u0627\u06cc\u200c\u0647\u0627", "NERD_V player like a pro",
            "Auto Play \u062a\u0631\u06a9 \u0628\u0639\u062f\u06cc \u0631\u0627 \u0627\u0632 \u0647\u0645\u0627\u0646 \u0644\u06cc\u0633\u062a/\u0633\u0631\u0686 \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u062f\u0647\u062f. \u0648\u06cc\u0698\u0648\u0627\u0644\u0627\u06cc\u0632\u0631 \u0631\u0627 \u0627\u0632 Settings \u062a\u0646\u0638\u06cc\u0645 \u06a9\u0646. \u0630\u062e\u06cc\u0631\u0647 \u0628\u0646\u0641\u0634 \u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u06cc \u0641\u0627\u06cc\u0644 \u0627\u0633\u062a\u061b \u062f\u0627\u0646\u0644\u0648\u062f \u0645\u0633\u06cc\u0631 Downloads \u0631\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u06a9\u0646\u062f.",
            "Auto Play continues the same list/search. Tune visualizer in Settings. Purple Save exports; Download uses your Downloads path.", 1),
        LearnLesson("coins_gift", "\u0633\u06a9\u0647 \u0648 \u06af\u06cc\u0641\u062a \u067e\u0631\u0645\u06cc\u0648\u0645", "Coins & Premium gift",
            "\u0633\u06a9\u0647 \u0628\u0631\u0627\u06cc \u062e\u062f\u0645\u0627\u062a \u062f\u0627\u062e\u0644 \u0627\u067e \u0627\u0633\u062a. \u06af\u06cc\u0641\u062a \u0628\u0647 User ID \u062f\u06cc\u06af\u0631 \u0641\u0642\u0637 \u0628\u0627 \u0631\u0633\u06cc\u062f \u0645\u0639\u062a\u0628\u0631/\u06a9\u062f \u0645\u0627\u0644\u06a9 \u0627\u0645\u0646 \u0627\u0633\u062a \u2014 \u062f\u0633\u062a\u06a9\u0627\u0631\u06cc \u062f\u0633\u062a\u06cc \u0645\u0648\u062c\u0648\u062f\u06cc \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f.",
            "Coins pay for in-app services. Gifting Premium to another User ID needs a valid owner/server receipt \u2014 hand-editing balance will not work.", 2),
        LearnLesson("satellite", "\u0645\u0627\u0647\u0648\u0627\u0631\u0647 \u0648 \u0644\u0627\u06cc\u0648", "Satellite & live TV",
            "\u06a9\u0627\u0646\u0627\u0644 \u0645\u0627\u0647\u0648\u0627\u0631\u0647 \u0645\u0639\u0645\u0648\u0644\u0627\u064b Premium \u0627\u0633\u062a. \u0627\u06af\u0631 \u0627\u0633\u062a\u0631\u06cc\u0645 \u0642\u0637\u0639 \u0634\u062f VPN \u06cc\u0627 \u0645\u0633\u06cc\u0631 \u062c\u0627\u06cc\u06af\u0632\u06cc\u0646 \u0631\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646. \u0646\u062c\u0627\u062a \u0648 \u0645\u062d\u0628\u062a \u0628\u0631\u0627\u06cc \u0645\u062d\u062a\u0648\u0627\u06cc \u0645\u0633\u06cc\u062d\u06cc \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0647 \u0634\u062f\u0647\u200c\u0627\u0646\u062f.",
            "Satellite packs are usually Premium. If a stream dies, try VPN or alternate paths. Nejat & Mohabat are kept for Christian content.", 1),
        LearnLesson("clean_freedom", "\u0622\u0632\u0627\u062f\u06cc \u067e\u0627\u06a9", "Clean freedom",
            "\u0647\u062f\u0641 NERD_V \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0627\u0632 \u0628\u0627 \u0632\u0646\u062f\u06af\u06cc \u067e\u0627\u06a9 \u0627\u0633\u062a. \u0627\u0628\u0632\u0627\u0631 \u0631\u0627 \u0628\u0631\u0627\u06cc \u0622\u0633\u06cc\u0628\u060c \u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc \u06cc\u0627 \u062a\u0627\u0631\u06cc\u06a9\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u06a9\u0646.",
            "NERD_V is open internet with clean living. Do not use the tool for harm, fraud, or darkness.", 1)
    )

    /**
     * Creates views and dialogs on the given activity, so as with any Android view code it has to
     * run on the main thread.
     */
    fun show(activity: Activity) {
        var en = false
        // If LanguageManager.isEnglish throws anything, en stays false and the dialog opens in
        // Farsi instead of failing.
        try { en = LanguageManager.isEnglish(activity) } catch (_: Throwable) {}
        // Converts 16 dp to pixels and truncates the result. At density 2.0 pad is 32 px, and each
        // row uses half of that, 16 px, above and below. At density 1.33, 21.28 truncates to 21.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        // 0xFF0B1622 is an opaque ARGB color. Because it is larger than Int.MAX_VALUE, Kotlin
        // types the literal as a Long, so toInt is needed to get the signed Int color that
        // setBackgroundColor takes.
        box.setBackgroundColor(0xFF0B1622.toInt())
        box.setPadding(pad, pad, pad, pad)
        val t = TextView(activity)
        t.text = if (en) "Learning \u00b7 short lessons" else "\u0622\u0645\u0648\u0632\u0634 \u00b7 \u062f\u0631\u0633\u200c\u0647\u0627\u06cc \u06a9\u0648\u062a\u0627\u0647"
        t.setTextColor(0xFFFFD700.toInt())
        t.textSize = 16f
        // Passing the current typeface keeps its font family and only adds bold.
        t.setTypeface(t.typeface, android.graphics.Typeface.BOLD)
        box.addView(t)
        // Rows are appended in LESSONS order. If the list were empty, the dialog would show only
        // the heading.
        for (lesson in LESSONS) {
            val line = TextView(activity)
            // A row reads as an arrow, the title in the chosen language, a middle dot and the
            // minutes, for example "▸ Clean freedom · 1m". The Int is concatenated as is, with no
            // plural form.
            line.text = "\u25b8 " + (if (en) lesson.titleEn else lesson.titleFa) + " \u00b7 " + lesson.mins + "m"
            line.setTextColor(0xFFFFFFFF.toInt())
            line.textSize = 13f
            line.setPadding(0, pad / 2, 0, pad / 2)
            // Each listener captures that iteration's lesson, so every row opens and credits its
            // own entry rather than the last one in the loop.
            line.setOnClickListener {
                // This dialog opens on top of the still-visible list dialog. Its button has no
                // listener, so pressing it only dismisses the lesson and returns the user to the
                // list.
                AlertDialog.Builder(activity)
                    .setTitle(if (en) lesson.titleEn else lesson.titleFa)
                    .setMessage(if (en) lesson.bodyEn else lesson.bodyFa)
                    .setPositiveButton(if (en) "Got it" else "\u0641\u0647\u0645\u06cc\u062f\u0645", null)
                    .show()
                // Runs on every tap, right after show() returns and before the user has read or
                // closed the lesson. The key combines the prefix with the id, for example
                // "learn_satellite", and the amount is always 5.
                UserProgressStore.addXp(activity, 5, "learn_" + lesson.id)
            }
            box.addView(line)
        }
        // The ScrollView lets a list taller than the screen scroll. A ScrollView takes only one
        // direct child, which is why every row goes into the single LinearLayout rather than into
        // the ScrollView itself.
        val s = ScrollView(activity)
        s.addView(box)
        // The outer dialog has only a Close button with no listener, which simply dismisses it.
        // Any lesson dialogs opened from it are separate windows, created and dismissed on their
        // own.
        AlertDialog.Builder(activity)
            .setView(s)
            .setNegativeButton(if (en) "Close" else "\u0628\u0633\u062a\u0646", null)
            .show()
    }
}
