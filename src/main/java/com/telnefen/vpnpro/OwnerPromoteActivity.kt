package com.telnefen.vpnpro

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Owner panel, built in code: the master pass (PassCheck), promoting a member by nick, the desk of
 * tunnel alerts, the member inbox, the members' usage report and the owner's usage settings. The
 * extra "unlocked" tells whether this phone already holds the owner lock.
 */
class OwnerPromoteActivity : AppCompatActivity() {
    private val prefs by lazy { getSharedPreferences("nerd_v_owner_panel_v1", Context.MODE_PRIVATE) }

    /** Set by PassCheck once the pass and the device lock passed on this visit. */
    var passedThisVisit = false
    lateinit var etNick: EditText
    private lateinit var tvDesk: TextView
    private lateinit var tvInbox: TextView
    private lateinit var tvMembers: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isEn = LanguageManager.isEnglish(this)
        val unlocked = intent.getBooleanExtra("unlocked", false)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(box) })
        fun text(s: String) = TextView(this).apply { text = s; setPadding(0, 12, 0, 4) }.also { box.addView(it) }
        fun edit(h: String) = EditText(this).apply { hint = h }.also { box.addView(it) }
        fun check(s: String, on: Boolean) = CheckBox(this).apply { text = s; isChecked = on }.also { box.addView(it) }
        fun button(s: String, click: () -> Unit) = Button(this).apply { text = s; setOnClickListener { click() } }.also { box.addView(it) }

        val rankStatus = text(
            if (unlocked) (if (isEn) "This phone holds the owner lock. Enter the pass." else "قفل Owner روی همین گوشی است. رمز را بزن.")
            else (if (isEn) "Owner lock is not on this phone." else "قفل Owner روی این گوشی نیست.")
        )
        val etPass = edit(if (isEn) "Master pass" else "رمز Master").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val passCheck = PassCheck(etPass, this, isEn, rankStatus)
        button(if (isEn) "Open owner menu" else "باز کردن منوی Owner") { passCheck() }

        etNick = edit(if (isEn) "member @nick (blank = all)" else "آیدی عضو (خالی = همه)")
        val etRank = edit("vip | svip1-5 | uvip | supporter | officer | elder | agent | admin | clear")
        button(if (isEn) "Promote" else "ارتقا") {
            if (!passedThisVisit) {
                Toast.makeText(this, if (isEn) "Open the owner menu first" else "اول منوی Owner را باز کن", Toast.LENGTH_LONG).show()
                return@button
            }
            val nick = etNick.text.toString().trim().removePrefix("@")
            val rank = etRank.text.toString().trim().lowercase()
            thread(name = "owner-promote") {
                val honor = rank == "svip" || rank == "vip" || rank == "uvip" || rank.matches(Regex("svip[1-5]"))
                val ok = if (honor) AgentChatBus.publishHonor(this, nick, rank) else AgentChatBus.publishRole(this, nick, rank)
                runOnUiThread {
                    Toast.makeText(this, if (ok) "@$nick → $rank" else (if (isEn) "Not sent" else "نرفت"), Toast.LENGTH_LONG).show()
                }
            }
        }

        tvDesk = text("")
        tvInbox = text("")
        tvMembers = text("")
        button(if (isEn) "Refresh" else "تازه کن") { refreshAll() }

        text(if (isEn) "Usage settings" else "تنظیمات مصرف")
        val dayUnlim = Ref.BooleanRef().apply { element = prefs.getBoolean("day_unlim", true) }
        val monthUnlim = Ref.BooleanRef().apply { element = prefs.getBoolean("month_unlim", true) }
        val notifyEnabled = Ref.BooleanRef().apply { element = prefs.getBoolean("notify", true) }
        val monthPaused = Ref.BooleanRef().apply { element = prefs.getBoolean("month_paused", false) }
        val extraEnabled = Ref.BooleanRef().apply { element = prefs.getBoolean("extra", false) }
        for ((ref, label) in listOf(
            dayUnlim to (if (isEn) "Daily unlimited" else "روزانه نامحدود"),
            monthUnlim to (if (isEn) "Monthly unlimited" else "ماهانه نامحدود"),
            notifyEnabled to (if (isEn) "Notify members" else "اعلان به اعضا"),
            monthPaused to (if (isEn) "Month paused" else "ماه متوقف"),
            extraEnabled to (if (isEn) "Extra items on" else "موارد اضافه روشن"),
        )) check(label, ref.element).setOnCheckedChangeListener { _, on -> ref.element = on }
        val etDayGb = edit(if (isEn) "Daily GB" else "گیگ روزانه").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(prefs.getString("day_gb", ""))
        }
        val etWa = edit(if (isEn) "WhatsApp status line" else "وضعیت واتساپ").apply { setText(prefs.getString("wa_status", "")) }
        val etItems = edit(if (isEn) "Extra items, one a line" else "موارد اضافه، هر خط یکی").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            val saved = JSONArray(prefs.getString("items", "[]"))
            setText((0 until saved.length()).joinToString("\n") { saved.optString(it) })
        }
        button(if (isEn) "Save" else "ذخیره") {
            val items = ArrayList(etItems.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() })
            SaveRunnable(
                this, dayUnlim, etDayGb.text.toString().trim(), monthUnlim, notifyEnabled, monthPaused,
                extraEnabled, etWa.text.toString().trim(), items, isEn
            ).run()
        }
        box.addView(View(this), LinearLayout.LayoutParams(1, 48))
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    private fun refreshAll() {
        thread(name = "owner-desk") { DeskRefresh(this, tvDesk)() }
        thread(name = "owner-inbox") { InboxRefresh(this, tvInbox, AgentChatBus.publicNick(this))() }
        thread(name = "owner-members") { MemberReportRefresh(this, tvMembers)() }
    }

    /** The saved usage settings as the desk's first line. */
    fun ownerDeskText(): String {
        val day = if (prefs.getBoolean("day_unlim", true)) "∞" else prefs.getString("day_gb", "").orEmpty().ifBlank { "0" } + " GB"
        val month = when {
            prefs.getBoolean("month_paused", false) -> "paused"
            prefs.getBoolean("month_unlim", true) -> "∞"
            else -> "capped"
        }
        val extra = if (prefs.getBoolean("extra", false)) JSONArray(prefs.getString("items", "[]")).length() else 0
        val notify = if (prefs.getBoolean("notify", true)) "on" else "off"
        val wa = prefs.getString("wa_status", "").orEmpty()
        return "Day $day · Month $month · Notify $notify · Extra $extra" + if (wa.isNotBlank()) "\nWA: $wa" else ""
    }

    fun saveUsageSettings(
        dayUnlim: Ref.BooleanRef,
        dayGb: String,
        monthUnlim: Ref.BooleanRef,
        notifyEnabled: Ref.BooleanRef,
        monthPaused: Ref.BooleanRef,
        extraEnabled: Ref.BooleanRef,
        waStatus: String,
        items: ArrayList<*>,
        isEn: Boolean,
    ) {
        prefs.edit()
            .putBoolean("day_unlim", dayUnlim.element)
            .putString("day_gb", dayGb)
            .putBoolean("month_unlim", monthUnlim.element)
            .putBoolean("notify", notifyEnabled.element)
            .putBoolean("month_paused", monthPaused.element)
            .putBoolean("extra", extraEnabled.element)
            .putString("wa_status", waStatus)
            .putString("items", JSONArray(items).toString())
            .apply()
        Toast.makeText(this, if (isEn) "Saved" else "ذخیره شد", Toast.LENGTH_SHORT).show()
        refreshAll()
    }
}
