package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Asks the two owner security answers (school, pet) and whether to bind the phone's current IP, and
 * hands them to onPermanentUnlock, which runs OwnerDeviceLock.allows with the pass its screen took.
 */
object OwnerUnlockDialog {
    fun show(
        act: Activity,
        presetSchool: String = "",
        presetPet: String = "",
        onPermanentUnlock: (String, String, Boolean) -> Unit,
    ) {
        if (act.isFinishing) return
        val en = LanguageManager.isEnglish(act)
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 20, 40, 0) }
        val school = EditText(act).apply { hint = if (en) "First school" else "نام اولین مدرسه"; setText(presetSchool) }
        val pet = EditText(act).apply { hint = if (en) "First pet" else "نام اولین حیوان خانگی"; setText(presetPet) }
        val ip = CheckBox(act).apply { text = if (en) "Bind this IP now" else "IP فعلی را ثبت کن" }
        box.addView(school); box.addView(pet); box.addView(ip)
        AlertDialog.Builder(act).setTitle("Owner").setView(box)
            .setPositiveButton(if (en) "Unlock" else "باز کن") { _, _ ->
                onPermanentUnlock(school.text.toString(), pet.text.toString(), ip.isChecked)
            }
            .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
    }
}
